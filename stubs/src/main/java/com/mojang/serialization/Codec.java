// Stand-in for Mojang's DataFixerUpper: encodes values to a data format and parses them back.
package com.mojang.serialization;

import java.util.function.BiFunction;
import java.util.function.Function;

public interface Codec<A> {
    Codec<Boolean> BOOL = of((ops, v) -> ops.createBoolean(v), DynamicOps::getBooleanValue);
    Codec<Integer> INT = of((ops, v) -> ops.createNumeric(v), (ops, in) -> ops.getNumberValue(in).map(Number::intValue));
    Codec<Double> DOUBLE = of((ops, v) -> ops.createNumeric(v), (ops, in) -> ops.getNumberValue(in).map(Number::doubleValue));
    Codec<String> STRING = of((ops, v) -> ops.createString(v), DynamicOps::getStringValue);

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S value) { return self.encodeStart(ops, from.apply(value)); }

            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) { return self.parse(ops, input).map(to); }
        };
    }

    @SuppressWarnings("unchecked")
    private static <A> Codec<A> of(BiFunction<DynamicOps<Object>, A, Object> write, BiFunction<DynamicOps<Object>, Object, DataResult<A>> read) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
                return DataResult.success((T) write.apply((DynamicOps<Object>) ops, value));
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return read.apply((DynamicOps<Object>) ops, input); }
        };
    }
}
