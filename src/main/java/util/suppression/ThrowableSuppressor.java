/*
 * Attaches one throwable to another as suppressed through a reflective lookup of
 * Throwable.addSuppressed, doing nothing when no matching method is found. The Method objects are
 * resolved once, when the nested holder class is first initialised. Any failure during the call,
 * reflective errors included, is rethrown unchanged without being declared. createStrategy
 * separately hands out a new DefaultRandomSource on every call.
 */
package util.suppression;

import checks.NullChecks;
import collections.ArrayFunctions;
import random.DefaultRandomSource;
import random.RandomSource;

import java.lang.reflect.Method;

public class ThrowableSuppressor {

    public RandomSource createStrategy() {
        return new DefaultRandomSource();
    }

    public void addSuppressed(Throwable throwable, Throwable exception) {
        try {
            NullChecks.checkParameterNotNull(throwable, "cause");
            NullChecks.checkParameterNotNull(exception, "exception");
            Method method = SuppressionMethods.addSuppressedMethod;
            if (method != null) {
                // Method.invoke wraps anything addSuppressed throws in an
                // InvocationTargetException, which the catch below rethrows as is.
                method.invoke(throwable, exception);
            }
        } catch (Throwable thrown) {
            // rethrow never returns; the throw keyword only lets the compiler see that this branch
            // ends.
            throw rethrow(thrown);
        }
    }

    /** Rethrows any throwable without declaring it, so reflective failures propagate unchanged. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class SuppressionMethods {
        public static final SuppressionMethods INSTANCE = new SuppressionMethods();
        public static final Method addSuppressedMethod;
        public static final Method getSuppressedMethod;

        static {
            // getMethods lists public methods, inherited ones included; both loops scan this same
            // array.
            Method[] methodArr = Throwable.class.getMethods();
            NullChecks.checkValueNotNull(methodArr, "throwableMethods");
            // First addSuppressed overload taking a single Throwable, if present
            Method addMethod = null;
            for (Method method3 : methodArr) {
                if (NullChecks.areEqual(method3.getName(), "addSuppressed")) {
                    Class<?>[] parameterTypes = method3.getParameterTypes();
                    NullChecks.checkValueNotNull(parameterTypes, "it.parameterTypes");
                    if (NullChecks.areEqual(ArrayFunctions.singleOrNull(parameterTypes), Throwable.class)) {
                        addMethod = method3;
                        break;
                    }
                }
            }
            addSuppressedMethod = addMethod;
            Method getMethod = null;
            // Unlike the first loop, this takes the first method with the name whatever its
            // parameters are.
            for (Method method2 : methodArr) {
                if (NullChecks.areEqual(method2.getName(), "getSuppressed")) {
                    getMethod = method2;
                    break;
                }
            }
            getSuppressedMethod = getMethod;
        }
    }
}
