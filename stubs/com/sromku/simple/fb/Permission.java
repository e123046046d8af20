package com.sromku.simple.fb;

/**
 * Stand-in for Simple Facebook's Permission: the Facebook permissions a login asks for, each a
 * read or a publish permission.
 */
public enum Permission {

    EMAIL;

    public enum Type {
        READ, PUBLISH
    }
}
