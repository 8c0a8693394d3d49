/*
 * Loads a test class by name through reflection, makes one instance and calls its test method with
 * the given context, then turns the outcome into a Result. Any failure along the way, from a
 * missing class to an exception thrown inside test, becomes a failed Result that keeps the
 * throwable.
 */
package co.ralbevio.mobile.push.sdk.util;

import android.content.Context;

/**
 * Runs a device compatibility test named by class: the class has a public no-argument
 * constructor and a public boolean test(Context) method.
 */
public class CompatibilityTest {

    public static Result runTest(Context context, String testClassName) {
        try {
            Class<?> testClass = Class.forName(testClassName);
            Object test = testClass.getConstructor().newInstance();
            // The cast unboxes the returned Boolean, so a test method that returns null or a
            // non-Boolean lands in the catch below as "could not run".
            boolean passed = (Boolean) testClass.getMethod("test", Context.class).invoke(test, context);
            return new Result(passed, testClassName + (passed ? " passed" : " failed"), null);
        } catch (Throwable t) {
            return new Result(false, testClassName + " could not run", t);
        }
    }

    public static class Result {
        private final boolean passed;
        private final String message;
        private final Throwable error;

        Result(boolean passed, String message, Throwable error) {
            this.passed = passed;
            this.message = message;
            this.error = error;
        }

        public boolean isPassed() {
            return passed;
        }

        public String getMessage() {
            return message;
        }

        public Throwable getError() {
            return error;
        }
    }
}
