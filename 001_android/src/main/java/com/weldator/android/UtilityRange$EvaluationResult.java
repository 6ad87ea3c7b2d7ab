package com.weldator.android;

/**
 * Three-way outcome of testing a value or interval against a range.
 */
enum UtilityRange$EvaluationResult implements ISerializable {
    EVALUATION_RESULT_NOT_CONTAINED,
    EVALUATION_RESULT_PARTIALLY_CONTAINED,
    EVALUATION_RESULT_CONTAINED,
}
