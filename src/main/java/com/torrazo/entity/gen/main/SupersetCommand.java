/*
 * Handles the superset command: it requires exactly one argument after the name, and otherwise
 * returns 12.
 */
package com.torrazo.entity.gen.main;

import com.torrazo.entity.gen.QuartusSynthLink;

public class SupersetCommand implements IJvgenCommand {

    @Override
    public int runCommand(String[] args, JvgenQuartusMain jqm, QuartusSynthLink qsl) {
        if (args.length != 2) {
            System.out.println("ERROR: Supserset command takes one argument");
            return 12;
        }
        return qsl.superset(jqm,args[1]);
    }

}
