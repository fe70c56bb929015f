// Stand-in for Realm's configuration (see Realm.java): it names the store; the other settings are kept as given.
package io.realm;

import java.io.File;

public class RealmConfiguration {
    private final File directory;
    private final String name;

    private RealmConfiguration(Builder builder) {
        this.directory = builder.directory;
        this.name = builder.name;
    }

    public String getPath() {
        return new File(directory, name).getPath();
    }

    public static class Builder {
        private File directory = new File(".");
        private String name = "default.realm";
        private Object[] modules;
        private long schemaVersion;
        private byte[] encryptionKey;
        private boolean deleteIfMigrationNeeded;
        private boolean allowWritesOnUiThread;

        public Builder directory(File directory) {
            this.directory = directory;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder modules(Object baseModule, Object... additionalModules) {
            this.modules = additionalModules;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder encryptionKey(byte[] key) {
            this.encryptionKey = key;
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            this.deleteIfMigrationNeeded = true;
            return this;
        }

        public Builder allowWritesOnUiThread(boolean allow) {
            this.allowWritesOnUiThread = allow;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
