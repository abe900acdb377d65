/*
 * Adapts a family name string to IDeviceFamily by normalising it to an EDeviceFamily constant. A
 * fixed table covers names that match no constant, and CYCLONE with a logged warning is the last
 * fallback. Features and speed grades come back empty, and no feature is reported as supported.
 */
package com.torrazo.entity.gen;

import com.torrazo.entity.gen.util.Message;
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.moduleext.IDeviceFamily;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class JvgenDeviceFamily implements IDeviceFamily {

	private EDeviceFamily family;
	private String name;

	//map of unhelpful names that QL uses to more sane ones IDeviceFamily can cope with
	private static Map<String,EDeviceFamily> alternativeNames = new HashMap<String,EDeviceFamily>();
	static {
		alternativeNames.put("ARRIAGX", EDeviceFamily.STRATIXIIGXLITE);
		alternativeNames.put("ARRIAIIGX", EDeviceFamily.ARRIAII);
		alternativeNames.put("CYCLONEIIILS", EDeviceFamily.TARPON);
	}


	JvgenDeviceFamily(String name, IMessageLogger logger) {
		this.name = name;
		// Every run of spaces is removed and the result upper-cased before matching, so "ab c"
		// becomes "ABC"; valueOf throws for anything that is not an exact constant name, which
		// sends control to the table lookup.
		String convertedName = name.replaceAll(" +","").toUpperCase();
		try {
			family = EDeviceFamily.valueOf(convertedName);
		}
		catch (IllegalArgumentException e) {
			if (alternativeNames.containsKey(convertedName)) {
				family = alternativeNames.get(convertedName);
			}
			else {
				family = EDeviceFamily.CYCLONE;
				logger.receiveMessage(Message.createMessage(EMessageLevel.Warning, String.format("Unrecognized device family '%s'.  Defaulting to %s", name, family.toString())));
			}
		}
	}

	@Override
	public EDeviceFamily getDeviceFamily() {
		return family;
	}

	/**
	 * Both names return the string as passed, not the normalised form used for matching.
	 */
	public String getDisplayName() {
		return name;
	}

	public String getName() {
		return name;
	}

	public Collection<EDeviceFeature> getFeatures() {
		return Collections.emptyList();
	}

	public boolean supportsFeature(EDeviceFeature aFeature) {
		return false;
	}

	public Collection<ESpeedGrade> getSpeedGrades() {
		return Collections.emptyList();
	}

}
