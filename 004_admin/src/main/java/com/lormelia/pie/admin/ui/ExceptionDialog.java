/*
 * Shows an exception as a modal message with its text and a scrollable stack trace.
 */
package com.lormelia.pie.admin.ui;

import java.awt.Component;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ExceptionDialog {

	public static void handleException(Component parent, String title, Exception e1) {
		
		// The stack trace is printed into a StringWriter so it can be shown as text rather than on
		// the console.
		StringWriter sw = new StringWriter();
		PrintWriter writer = new PrintWriter(sw);
		e1.printStackTrace(writer);
	    JOptionPane optionPane = new JOptionPane("An Error Occurred while processing your request.\n" +
	    		" The error message returned was '" + e1.getMessage() + "'");
	    JTextArea textArea = new JTextArea(sw.toString());
	    textArea.setRows(10);
	    JScrollPane scrollPane = new JScrollPane(textArea);
	    // The ten-row scroll pane is added to the option pane below the message, so long traces
	    // scroll instead of growing the dialog.
	    optionPane.add(scrollPane);

	    JDialog dialog = optionPane.createDialog(parent, title);
	    // createDialog returns a modal dialog, so this call blocks until the user dismisses it.
	    dialog.show();
	}
}
