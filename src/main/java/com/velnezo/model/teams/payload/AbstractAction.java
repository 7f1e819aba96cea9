/*
 * Empty abstract subtype of AbstractBodyItem; each concrete subclass still supplies getType
 * itself.
 */
package com.velnezo.model.teams.payload;

public abstract class AbstractAction extends AbstractBodyItem {

}
