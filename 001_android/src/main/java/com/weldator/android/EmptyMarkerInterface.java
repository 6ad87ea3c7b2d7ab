package com.weldator.android;

/**
 * Empty marker interface.
 */
interface EmptyMarkerInterface { }
