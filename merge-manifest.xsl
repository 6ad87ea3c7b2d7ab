<?xml version="1.0"?>
<!-- Merges another manifest (param "merge": a library's or an AAR's) into this one, as the Android build's
     manifest merger does: its permissions and application components join, and a component that both declare
     (the androidx.startup provider) gets the other's meta-data too. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:android="http://schemas.android.com/apk/res/android">
  <xsl:param name="merge"/>
  <xsl:variable name="other" select="document($merge)/manifest"/>
  <xsl:template match="@*|node()"><xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy></xsl:template>
  <xsl:template match="/manifest/application">
    <xsl:copy-of select="$other/uses-permission[not(@android:name = current()/../uses-permission/@android:name)]"/>
    <xsl:copy>
      <xsl:apply-templates select="@*"/>
      <xsl:for-each select="node()">
        <xsl:variable name="twin" select="$other/application/*[@android:name = current()/@android:name]"/>
        <xsl:choose>
          <xsl:when test="self::* and $twin">
            <xsl:copy>
              <xsl:copy-of select="@*|node()"/>
              <xsl:copy-of select="$twin/meta-data[not(@android:name = current()/meta-data/@android:name)]"/>
            </xsl:copy>
          </xsl:when>
          <xsl:otherwise><xsl:apply-templates select="."/></xsl:otherwise>
        </xsl:choose>
      </xsl:for-each>
      <xsl:copy-of select="$other/application/*[not(@android:name = current()/*/@android:name)]"/>
    </xsl:copy>
  </xsl:template>
</xsl:stylesheet>
