<?xml version="1.0"?>
<!-- Merges the library's manifest into the example host's, as the Android build's manifest merger would:
     the library's permissions and application components join the host's own entries. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="library"/>
  <xsl:template match="@*|node()"><xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy></xsl:template>
  <xsl:template match="/manifest/application">
    <xsl:copy-of select="document($library)/manifest/uses-permission"/>
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
      <xsl:copy-of select="document($library)/manifest/application/*"/>
    </xsl:copy>
  </xsl:template>
</xsl:stylesheet>
