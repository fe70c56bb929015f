// Stand-in for Realm's configuration (see Realm.java): its directory and name pick the store; an in-memory store
// has no use for the other settings.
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
        /**
         * Realm's default directory is the app's files directory; this stub defaults to the
         * working directory.
         */
        private File directory = new File(".");
        private String name = "default.realm";

        public Builder directory(File directory) {
            this.directory = directory;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /**
         * This builder setting and the four after it are ignored here, while Realm applies each
         * one and rejects an encryption key that is not 64 bytes long.
         */
        public Builder modules(Object baseModule, Object... additionalModules) {
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            return this;
        }

        public Builder encryptionKey(byte[] key) {
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public Builder allowWritesOnUiThread(boolean allow) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
