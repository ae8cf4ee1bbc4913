// Stand-in for Mojang's DataFixerUpper: reads and writes primitive values in one data format.
package com.mojang.serialization;

public interface DynamicOps<T> {
    T createNumeric(Number value);

    T createBoolean(boolean value);

    T createString(String value);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<String> getStringValue(T input);
}
