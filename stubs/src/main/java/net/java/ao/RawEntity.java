// Stand-in for ActiveObjects' RawEntity: the base of every entity interface.
package net.java.ao;

public interface RawEntity<K> {

    void save();
}
