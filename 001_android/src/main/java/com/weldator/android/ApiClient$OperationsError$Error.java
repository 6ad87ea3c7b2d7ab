package com.weldator.android;

/**
 * Plain data holder for one error entry: code, message and numeric status.
 */
@SuppressWarnings("unused")
class ApiClient$OperationsError$Error implements ISerializable {
        String code;
        String message;
        int status;
    }
