/* Stand-in for Realm Java's io.realm.RealmConfiguration: names the database file, placed in the files dir given to Realm.init. */
package io.realm;

import java.io.File;

public class RealmConfiguration {
    final File file;

    RealmConfiguration(File file) {
        this.file = file;
    }

    public static class Builder {
        private final File dir;
        private String name = "default.realm";

        public Builder() {
            dir = Realm.filesDir;
            if (dir == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
        }

        /**
         * A null or empty name is accepted here; Realm throws IllegalArgumentException for it.
         */
        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(dir, name));
        }
    }
}
