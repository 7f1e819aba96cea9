// Stand-in for ActiveObjects' Entity: an entity with an int ID.
package net.java.ao;

public interface Entity extends RawEntity<Integer> {

    int getID();
}
