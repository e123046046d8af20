package com.sromku.simple.fb;

/**
 * Stand-in for Simple Facebook's SimpleFacebookConfiguration: the app id, namespace and read
 * permissions a login asks for. The stand-in login asks Facebook for nothing, so they are not
 * kept.
 */
public class SimpleFacebookConfiguration {

    public static class Builder {

        public Builder setAppId(String appId) {
            return this;
        }

        public Builder setNamespace(String namespace) {
            return this;
        }

        public Builder setPermissions(Permission[] permissions) {
            return this;
        }

        public SimpleFacebookConfiguration build() {
            return new SimpleFacebookConfiguration();
        }
    }
}
