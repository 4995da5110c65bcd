// Stand-in for Icepick's injector types (not served by any registry that this build reaches): the
// base class of the app's $$Icepick injectors and the Bundle helper they call.
package icepick;

import android.os.Bundle;

import java.io.Serializable;

public class Injector {

    /**
     * Base of the generated injectors; they call these through super, and there is nothing more to
     * save or restore here.
     */
    public static class Object<T> {

        public void restore(T target, Bundle state) {
        }

        public void save(T target, Bundle state) {
        }
    }

    /**
     * Reads and writes the fields of one injector, each under the injector's base key followed by
     * the field's name.
     */
    public static class Helper {

        // Fields
        // ===========================================================

        private final String baseKey;

        public Helper(String baseKey) {
            this.baseKey = baseKey;
        }

        // Methods
        // ===========================================================

        public int getInt(Bundle state, String key) {
            return state.getInt(baseKey + key);
        }

        public void putInt(Bundle state, String key, int value) {
            state.putInt(baseKey + key, value);
        }

        public boolean getBoolean(Bundle state, String key) {
            return state.getBoolean(baseKey + key);
        }

        public void putBoolean(Bundle state, String key, boolean value) {
            state.putBoolean(baseKey + key, value);
        }

        public String getString(Bundle state, String key) {
            return state.getString(baseKey + key);
        }

        public void putString(Bundle state, String key, String value) {
            state.putString(baseKey + key, value);
        }

        /**
         * A null Long is kept as null.
         */
        public Long getBoxedLong(Bundle state, String key) {
            return (Long) state.getSerializable(baseKey + key);
        }

        public void putBoxedLong(Bundle state, String key, Long value) {
            state.putSerializable(baseKey + key, value);
        }

        @SuppressWarnings("unchecked")
        public <T extends Serializable> T getSerializable(Bundle state, String key) {
            return (T) state.getSerializable(baseKey + key);
        }

        public void putSerializable(Bundle state, String key, Serializable value) {
            state.putSerializable(baseKey + key, value);
        }
    }
}
