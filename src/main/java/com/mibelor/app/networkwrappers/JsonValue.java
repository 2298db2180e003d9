/*
 * Gson envelope for replies, with the payload under the d key.
 */
package com.mibelor.app.networkwrappers;

public class JsonValue <ValueType, DataType>
{
    public ReturnedValue<ValueType, DataType> d;

}
