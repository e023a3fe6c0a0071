package io.realm;

/** Stand-in for Realm's base class of stored objects (see Realm). */
public abstract class RealmObject {
}
