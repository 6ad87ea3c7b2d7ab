package com.weldator.android;

/**
 * Empty marker interface of the models serialized with Gson and patched by ObjectPatcher.
 */
interface ISerializable { }
