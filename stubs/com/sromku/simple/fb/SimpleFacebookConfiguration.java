package com.sromku.simple.fb;

/**
 * Stand-in for Simple Facebook's SimpleFacebookConfiguration: the app id, namespace and read
 * permissions a login asks for.
 */
public class SimpleFacebookConfiguration {

    private final String mAppId;
    private final String mNamespace;
    private final Permission[] mPermissions;

    private SimpleFacebookConfiguration(Builder builder) {
        mAppId = builder.mAppId;
        mNamespace = builder.mNamespace;
        mPermissions = builder.mPermissions;
    }

    public static class Builder {
        private String mAppId = null;
        private String mNamespace = null;
        private Permission[] mPermissions = new Permission[0];

        public Builder() {
        }

        public Builder setAppId(String appId) {
            mAppId = appId;
            return this;
        }

        public Builder setNamespace(String namespace) {
            mNamespace = namespace;
            return this;
        }

        public Builder setPermissions(Permission[] permissions) {
            mPermissions = permissions;
            return this;
        }

        public SimpleFacebookConfiguration build() {
            return new SimpleFacebookConfiguration(this);
        }
    }
}
