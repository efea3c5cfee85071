package de.velvonia.mgr.jdbc;

/**
 * Represents the action to take when a catalog switch is requested.
 *
 * <p>NO_OP  : No action needed; return immediately.</p>
 * <p>SET_CATALOG  : Safe to call setCatalog() or execute USE.</p>
 * <p>REJECT  : Reject the switch with an explanatory message.</p>
 */
public enum CatalogSwitchAction {
	                      /**
	                       * Only REJECT results carry a message; the shared NO_OP and SET_CATALOG
	                       * results carry null.
	                       */
	                      NO_OP                 ,   
                          SET_CATALOG           ,  
                          REJECT                ; 
    }
