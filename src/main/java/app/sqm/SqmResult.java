/*
 * Status codes with ordinals 0 to 4, mirroring SetAttributeResult's names.
 */
package app.sqm;

public enum SqmResult {

	ERR_SUCCESS, // 0
	ERR_FAIL, // 1
	ERR_FAIL_DATA_COLLECTOR_NOT_INITIALIZED, // 2
	ERR_FAIL_INVALID_INPUT_PARAMS, // 3
	ERR_FAIL_MANDATORY_PARAMS_NOT_AVAILABLE, // 4

}
