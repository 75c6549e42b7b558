/*
 * Keeps a user nick and a page name in static fields, so every caller sees the same pair. Callers
 * reach them through one lazily created instance whose setters are synchronized on that instance.
 */
package com.alibaba.wukong.auth;

public class AuthStore {
        private static AuthStore instance = null;
        
        private static String usernick = null;
        private static String pageName = null;
        
        private static String stringSlot1 = null;
        private static String stringSlot2 = null;
        private static String stringSlot3 = null;
        private static String stringSlot4 = null;
        private static String stringSlot5 = null;
        private static String stringSlot6 = null;

        private AuthStore() {
        }

        /**
         * Creates the instance on the first call; later calls return that same object.
         */
        public static AuthStore getInstance() {
            if (null == instance) {
                instance = new AuthStore();
            }
            return instance;
        }

        /**
         * The field is static, so the new value is seen through every reference to the store.
         */
        public synchronized void setUsernick(String usernick0) {
            usernick = usernick0;
        }

        public synchronized void setPageName(String aPageName) {
            pageName = aPageName;
        }

}
