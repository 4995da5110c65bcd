// Stand-in for Icepick's runtime, which no registry that this build reaches serves: written from the
// app's callers, it runs the generated $$Icepick injector of an object's class on a Bundle.
package icepick;

import android.os.Bundle;

/**
 * Saves and restores an object's state through the {@code $$Icepick} injector of its class, or of
 * its nearest superclass that has one. Objects without an injector are left alone.
 */
public final class Icepick {

    private Icepick() {
        // Intentionally blank
    }

    // Methods
    // ===========================================================

    public static void saveInstanceState(Object target, Bundle state) {
        Injector.Object<Object> injector = findInjector(target.getClass());
        if (injector != null) {
            injector.save(target, state);
        }
    }

    public static void restoreInstanceState(Object target, Bundle state) {
        Injector.Object<Object> injector = findInjector(target.getClass());
        if (injector != null) {
            injector.restore(target, state);
        }
    }

    /**
     * The search stops at the platform's and Java's own classes, which have no injectors.
     */
    @SuppressWarnings("unchecked")
    private static Injector.Object<Object> findInjector(Class<?> cls) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            String name = c.getName();
            if (name.startsWith("android.") || name.startsWith("java.")) {
                return null;
            }
            Class<?> injectorClass;
            try {
                injectorClass = Class.forName(name + "$$Icepick", true, c.getClassLoader());
            } catch (ClassNotFoundException e) {
                continue;
            }
            try {
                return (Injector.Object<Object>) injectorClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new RuntimeException("Unable to create " + injectorClass.getName(), e);
            }
        }
        return null;
    }
}
