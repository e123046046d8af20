package com.sromku.simple.fb;

/**
 * Stand-in for Simple Facebook's Permission: the Facebook permissions a login asks for. Type is
 * the kind of permission a login was refused (read or publish); the stand-in login never refuses
 * one, so it has no values here.
 */
public enum Permission {

    EMAIL;

    public enum Type {
    }
}
