package app.reflect;

import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Holds a generic type, its raw class and a precomputed hash. Two instances are equal when their
 * captured types match.
 */
public class TypeCapture<T> {
    public final int cachedHash;
    public final Type capturedType;
    public final Class<? super T> rawType;

    public TypeCapture() {
        // The type argument comes from the anonymous subclass that fixes T
        Type superclass = getClass().getGenericSuperclass();
        // A raw Class superclass means no type argument was supplied, so construction fails.
        if (!(superclass instanceof Class)) {
            this.capturedType = $Gson$Types.canonicalize(((ParameterizedType) superclass).getActualTypeArguments()[0]);
            this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.capturedType);
            // The fields are final, so the hash is computed only once.
            this.cachedHash = this.capturedType.hashCode();
            return;
        }
        throw new RuntimeException("Missing type parameter.");
    }

    public TypeCapture(Type type) {
        if (type == null) {
            throw new NullPointerException();
        }
        this.capturedType = $Gson$Types.canonicalize(type);
        this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.capturedType);
        this.cachedHash = this.capturedType.hashCode();
    }

    @Override
    public final boolean equals(Object o) {
        return (o instanceof TypeCapture) && $Gson$Types.equals(this.capturedType, ((TypeCapture) o).capturedType);
    }

    @Override
    public final int hashCode() {
        return this.cachedHash;
    }

    @Override
    public final String toString() {
        return $Gson$Types.typeToString(this.capturedType);
    }
}
