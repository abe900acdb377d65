/*
 * Resolves an entity name to its module element class, checking cards registered locally before
 * asking the wrapped librarian. When no card is found, or the card no longer yields an element
 * class, it logs an error and returns null.
 */
package com.torrazo.entity.gen;

import com.torrazo.entity.gen.util.Message;
import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.librarianinterfaces.ICatalogCard;
import com.torrazo.librarianinterfaces.ILibrarian;
import com.torrazo.librarianinterfaces.IVersion;

import java.util.HashMap;
import java.util.Map;

class JVGenLibrarian
{
	private ILibrarian librarian;
	private Map<String,ICatalogCard> localModules;
	
	public JVGenLibrarian(ILibrarian librarian)
	{
		localModules = new HashMap<String, ICatalogCard>();
		this.librarian = librarian;
	}
	
	public ILibrarian getLibrarian() {
		return librarian;
	}
	
	public IElementClass<IModule> findElementClass(String entityName, IVersion version, IMessageLogger logger)
	{
		// Local cards shadow librarian entries of the same name, and the version is not checked on
		// this path; a null librarian leaves only local cards.
		ICatalogCard card = localModules.get(entityName);		
		if (card == null && librarian != null)
			card = librarian.findCatalogCard(IElementClass.class, IModule.class, entityName, version, logger);
		if (card == null)
		{
			logger.receiveMessage(Message.createMessage(EMessageLevel.Error, "Unable to elaborate entity \"" + entityName + "\" - not found during analysis", null, null, "", 0L));
			return null;
		}
		IElementClass<IModule> entity = (IElementClass) card.getObject(IElementClass.class);
		if (entity == null)
		{
			logger.receiveMessage(Message.createMessage(EMessageLevel.Error, "Unable to elaborate entity \"" + entityName + "\" - it has been removed", null, null, "", 0L));
			return null;
		}
		return entity;
	}

	public void addLocalCard(ICatalogCard card) 
    {
    	// A later card with the same name replaces the earlier one.
    	localModules.put(card.getName(), card);
	}
	
}
