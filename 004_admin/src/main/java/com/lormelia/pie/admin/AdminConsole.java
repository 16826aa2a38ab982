/*
 * Runs a text-mode administration console for a PIE server. main reads a server location, connects
 * either through an RMI registry lookup or a socket-backed stub, and opens the main menu.
 * Menu.displayOnce draws numbered options as a Table, reads one line from the shared console
 * reader and runs the chosen MenuOption; Menu.display repeats this, calling initialize before each
 * draw so that the dataset and connector lists are fetched again every time. Choosing an option
 * can open a nested menu, and entering 'x' returns to the menu above it.
 * displayConfigurationSettings handles showing and editing settings for the global options, for
 * existing connectors and for newly created connectors.
 */
package com.lormelia.pie.admin;

import com.lormelia.pie.admin.client.AdminClientSocket;
import com.lormelia.pie.admin.client.PIEApplicationStub;
import com.lormelia.pie.admin.ui.DatasetMenu;
import com.lormelia.pie.app.ApiCallFactory;
import com.lormelia.pie.app.Config;
import com.lormelia.pie.app.ConnectorConfig;
import com.lormelia.pie.app.DatasetConfig;
import com.lormelia.pie.app.PIEApplicationRemote;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.table.TableModel;

public class AdminConsole {
    /**
     * One reader for every prompt, so lines it has buffered ahead are not lost.
     */
    private static final BufferedReader consoleInput = new BufferedReader(new InputStreamReader(System.in));
    /**
     * Remote application queried by the Global Options screen and the Datasets list.
     */
    private PIEApplicationRemote pieApp;
    /**
     * Buffered, and used only by Table and display; Table.display flushes it so grid output is not
     * overtaken by text printed straight to System.out.
     */
    private PrintWriter writer;

    public AdminConsole(PIEApplicationRemote pieApp) {
        this.pieApp = pieApp;
        writer = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(System.out)));
    }

    /**
     * Labelled with the dataset's name, which is a remote call, so building the option can throw
     * RemoteException.
     */
    private final class DatasetMenuOption extends MenuOption {
        private final DatasetConfig dataset;

        private DatasetMenuOption(DatasetConfig dataset) throws RemoteException {
            super(dataset.getName());
            this.dataset = dataset;
        }

        public void performAction() throws Exception {
            // The four options here are fixed, but each one fetches fresh data from the dataset
            // whenever it runs.
            Menu menu = new Menu(dataset.getName());
            menu.addOption(new MenuOption("Status") {
                public void performAction() throws Exception {
                    Map configuration = dataset.getApiConfiguration();
                    TableModel model = PIEAdmin.getSettingTableModel(configuration);
                    new Table(model).display();
                    // Printed after the settings table; a null call factory is reported as
                    // Disconnected, the same as one that is not connected.
                    System.out.print(" Current Status: ");
                    ApiCallFactory factory = dataset.getCallFactory();
                    if (factory != null && factory.isConnected()) {
                        System.out.println("Connected");
                    } else {
                        System.out.println("Disconnected");
                    }
                }
            });
            menu.addOption(new MenuOption("Api Statistics") {
                public void performAction() throws Exception {
                    ApiDataTableModel model =new ApiDataTableModel();
                    model.refresh(dataset.getApiData());
                    new Table(model).display();
                }
            });
            menu.addOption(new MenuOption("Service Statistics") {
                public void performAction() throws Exception {
                    PortsDataTableModel model = new PortsDataTableModel();
                    model.refresh(dataset.getPortData());
                    new Table(model).display();
                }
            });
            menu.addOption(new MenuOption("Connectors") {
                public void performAction() throws Exception {
                    // initialize clears and rebuilds the list before every draw, so a connector
                    // created through New Connector shows up on return. New Connector is always
                    // last: with two connectors it is option 3.
                    Menu menu = new Menu(dataset.getName()+" Connectors") {
                        public void initialize() throws RemoteException {
                            this.clear();
                            ConnectorConfig[] connectors = dataset.getConnectors();
                            for (int i = 0; i < connectors.length; i++) {
                                ConnectorConfig connector = connectors[i];
                                this.addOption(new ConnectorMenuOption(connector));
                            }
                            this.addOption(new NewConnectorMenuOption(dataset));
                        }
                    };
                    menu.display();
                }
            });
            menu.display();
        }
    }

    /**
     * Labelled with the connector's description and opens a menu whose actions depend on whether
     * the connector is running.
     */
    private final class ConnectorMenuOption extends MenuOption {
        private final ConnectorConfig connector;

        private ConnectorMenuOption(ConnectorConfig connector) throws RemoteException {
            super(connector.getDescription());
            this.connector = connector;
        }

        public void performAction() throws RemoteException, IOException {
            Menu menu;
            // The menu is rebuilt on each pass because isAlive is checked only while it is being
            // built; after Stop, the next pass offers Start. The loop ends when displayOnce
            // returns false.
            do {
                menu = new Menu(connector.getDescription());
                menu.addOption(new MenuOption("Configure Connector") {
                    public void performAction() throws RemoteException, IOException {
                        displayConfigurationSettings(connector);
                    }
                });
                if (connector.isAlive()) {
                    menu.addOption(new MenuOption("Stop Connector") {
                        public void performAction() throws Exception {
                            connector.shutdown();
                        }
                    });
                    menu.addOption(new MenuOption("Restart Connector") {
                        public void performAction() throws Exception {
                            // If shutdown throws, start is not reached; displayOnce prints the
                            // exception and the menu continues.
                            connector.shutdown();
                            connector.start();
                        }
                    });
                } else {
                    menu.addOption(new MenuOption("Start Connector") {
                        public void performAction() throws Exception {
                            connector.start();
                        }
                    });
                }
            } while (menu.displayOnce());
        }
    }

    /**
     * Lists one option for each entry in DatasetMenu.CONNECTOR_INFO; choosing one creates a
     * connector of that class on the dataset.
     */
    private final class NewConnectorMenuOption extends MenuOption {
        private final DatasetConfig dataset;

        private NewConnectorMenuOption(DatasetConfig dataset) {
            super("New Connector");
            this.dataset = dataset;
        }

        public void performAction() throws IOException {
            Menu menu = new Menu("CONNECTOR TYPE");
            for (int i = 0; i < DatasetMenu.CONNECTOR_INFO.length; i++) {
                // Held in a final local so that the anonymous option below can capture it.
                final String className = DatasetMenu.CONNECTOR_INFO[i].getClassName();

                menu.addOption(new MenuOption(DatasetMenu.CONNECTOR_INFO[i].getDescription()) {
                    public void performAction() throws RemoteException, IOException {
                        ConnectorConfig connector = dataset.createConnector(className);
                        // The new connector goes straight to the settings editor so it can be
                        // configured before returning.
                        displayConfigurationSettings(connector);
                    }
                });
            }
            // Only one pass: after a single selection or 'x', control returns to the connectors
            // menu, whose initialize then lists the new connector.
            menu.displayOnce();
        }

    }

    /**
     * A label plus an action; any exception thrown by performAction is caught and printed by
     * Menu.displayOnce.
     */
    public abstract static class MenuOption {
        private String name;

        public MenuOption(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public abstract void performAction() throws Exception;
    }

    /**
     * Declared as an inner class because it draws through Table, which writes to the enclosing
     * console's writer.
     */
    public class Menu {
        private String title;
        private List options = new ArrayList();

        public Menu(String title) {
            this.title = title;
        }

        public Menu(String title, MenuOption[] optionArray) {
            this(title);
            for (int i = 0; i < optionArray.length; i++) {
                this.addOption(optionArray[i]);
            }
        }

        public void addOption(MenuOption option) {
            options.add(option);
        }

        /**
         * Calls initialize before every draw so that subclasses can reload their options; returns
         * when the user enters 'x' or input ends.
         */
        public void display() throws Exception {
            do {
                this.initialize();
            } while (this.displayOnce());
        }

        /**
         * Does nothing by default, so menus built from fixed options keep them.
         */
        public void initialize() throws Exception {
        }

        public void clear() {
            options.clear();
        }

        /**
         * Returns false only for 'x' or 'X', or at the end of input. Options are numbered from 1,
         * so input "2" runs the second option. Empty input simply redraws the menu. An exception
         * from the chosen action is printed and the menu carries on, so one failed remote call
         * does not leave the console.
         */
        public boolean displayOnce() throws IOException {
            String[][] rows = new String[options.size()][];
            for (int i = 0; i < options.size(); i++) {
                MenuOption option = (MenuOption) options.get(i);
                rows[i] = new String[2];
                rows[i][0] = String.valueOf(i + 1);
                rows[i][1] = option.getName();
            }
            // The number column has no header, so its width comes from the option numbers alone.
            new Table(new String[]{null, title}, rows).display();

            System.out.println("Select an option, or 'x' to exit");
            String input = consoleInput.readLine();
            if (input == null || "x".equals(input) || "X".equals(input)) {
                return false;
            }
            if (input.length() > 0) {
                try {
                    // parseInt does not trim, so " 1" is rejected; "0" gives index -1, which fails
                    // the range check and prints Invalid Option.
                    int index = Integer.parseInt(input) - 1;
                    if (index >= 0 && index < options.size()) {
                        try {
                            ((MenuOption) options.get(index)).performAction();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        System.out.println("Invalid Option");
                    }
                } catch (NumberFormatException nfe) {
                    System.out.println("Invalid Option");
                }
            }
            return true;
        }
    }


    /**
     * Its action prints the option's own name.
     */
    private static class EchoMenuOption extends MenuOption {
        EchoMenuOption(String name) {
            super(name);
        }

        public void performAction() {
            System.out.println(getName());
        }
    }

    public static void main(String[] args) throws Exception {
        System.out.println("PIE Administration Console");
        System.out.println();
        String rmiUri = readInput("PIE Server Location", "localhost:7000");
        System.out.println();
        System.out.println("Connecting to " + rmiUri);
        PIEApplicationRemote app;
        if (rmiUri.startsWith("rmi://")) {
            app = (PIEApplicationRemote) Naming.lookup(rmiUri);
        } else {
            // With no colon, port 7000 is used, so "db1" connects to db1:7000 and "db1:7100"
            // connects to port 7100. A non-numeric or empty port throws NumberFormatException out
            // of main.
            int colonIndex = rmiUri.indexOf(':');
            if (colonIndex < 0) {
                app = new PIEApplicationStub(new AdminClientSocket(rmiUri, 7000));
            } else {
                String host = rmiUri.substring(0, colonIndex);
                int port = Integer.parseInt(rmiUri.substring(colonIndex + 1));
                app = new PIEApplicationStub(new AdminClientSocket(host, port));
            }
        }
        AdminConsole console = new AdminConsole(app);
        // Blocks until the main menu is exited with 'x' or input ends.
        console.display();
    }


    public void display() throws Exception {
        writer.println();
        Menu mainMenu = new Menu("MAIN MENU", new MenuOption[]{
            new MenuOption("Global Options") {
                public void performAction() throws IOException {
                    displayConfigurationSettings(pieApp);
                }
            },
            new MenuOption("Datasets") {
                public void performAction() throws Exception {
                    Menu menu = new Menu("DATASETS") {
                        // Reloads the dataset list from the server before each draw, so datasets
                        // added or removed on the server are shown on the next pass.
                        public void initialize() throws RemoteException {
                            this.clear();
                            DatasetConfig[] datasets = pieApp.getDatasets();
                            for (int i = 0; i < datasets.length; i++) {
                                DatasetConfig dataset = datasets[i];
                                this.addOption(new DatasetMenuOption(dataset));
                            }
                        }
                    };
                    menu.display();
                }
            }
        });
        mainMenu.display();
    }

    /**
     * Blank or whitespace-only input, or the end of input, yields the default; any other input
     * comes back untrimmed.
     */
    private static String readInput(String prompt, String defaultValue) throws IOException {
        System.out.print(prompt + " [" + defaultValue + "]: ");
        String result = consoleInput.readLine();
        if (result == null || result.trim().length() == 0) {
            return defaultValue;
        } else {
            return result;
        }
    }

    /**
     * Renders rows as a grid bordered with '|' and '+---+', with each column as wide as its
     * longest header or cell.
     */
    public class Table {
        private String[] columnNames;
        private String[][] rows;

        public Table(String[] columnNames, String[][] rows) {
            this.columnNames = columnNames;
            this.rows = rows;
        }

        // Copies the column names and the cell values, as strings, out of the model
        public Table(final TableModel model) {
            // Anonymous ArrayList subclasses fill themselves in instance initializers, and are
            // then converted to the arrays the main constructor takes.
            this((String[]) new ArrayList() {
                {
                    for (int i = 0; i < model.getColumnCount(); i++) {
                        add(model.getColumnName(i));
                    }
                }
            }.toArray(new String[model.getColumnCount()]),
                    (String[][]) new ArrayList() {
                        {
                            for (int i = 0; i < model.getRowCount(); i++) {
                                String[] array = new String[model.getColumnCount()];
                                for (int j = 0; j < model.getColumnCount(); j++) {
                                    Object obj = model.getValueAt(i, j);
                                    // String.valueOf turns a null cell into the text "null", so
                                    // only the other constructor can produce blank cells.
                                    array[j] = String.valueOf(obj);
                                }
                                add(array);
                            }
                        }
                    }.toArray(new String[model.getRowCount()][]));
        }

        /**
         * Width is the longest of the header and the cells, and nulls count as 0. For example,
         * header "Calls" with cells "12" and "1234567" gives 7. Every row must have at least as
         * many entries as there are columns.
         */
        private int[] getColumnWidths(String[] columnNames, String[][] rows) {
            int[] columnWidths = new int[columnNames.length];
            for (int i = 0; i < columnWidths.length; i++) {
                columnWidths[i] = 0;
                if (columnNames[i] != null)
                    columnWidths[i] = columnNames[i].length();
                for (int j = 0; j < rows.length; j++) {
                    if (rows[j][i] != null && rows[j][i].length() > columnWidths[i]) {
                        columnWidths[i] = rows[j][i].length();
                    }
                }
            }
            return columnWidths;
        }

        public void display() {
            int[] columnWidths = getColumnWidths(columnNames, rows);
            drawSeparator(columnWidths);
            drawRow(columnNames, columnWidths);
            drawSeparator(columnWidths);
            for (int i = 0; i < rows.length; i++) {
                drawRow(rows[i], columnWidths);
            }
            drawSeparator(columnWidths);
            // Flushing here means the table appears before the prompt that displayOnce then prints
            // to System.out.
            writer.flush();
        }

        private void drawRow(String[] values, int[] columnWidths) {
            writer.print('|');
            for (int i = 0; i < values.length; i++) {
                writer.print(' ');
                if (values[i] != null)
                    writer.print(values[i]);

                // Pads up to width+1 after one leading space, so every cell is width+2 characters
                // wide, matching drawSeparator. For width 7 and "12": one space, "12", then 6
                // spaces, which makes 9.
                for (int j = (values[i] == null ? 0 : values[i].length()); j < columnWidths[i] + 1; j++) {
                    writer.print(' ');
                }
                writer.print('|');
            }
            writer.println();
        }

        private void drawSeparator(int[] columnWidths) {
            writer.print("+");
            for (int i = 0; i < columnWidths.length; i++) {
                for (int j = 0; j < columnWidths[i] + 2; j++) {
                    writer.print('-');
                }
                writer.print('+');
            }
            writer.println();
        }
    }

    /**
     * Takes any Config, so the global application and connectors share it. Settings are read again
     * on every pass, so the table shows the server's values after each round of edits.
     */
    private void displayConfigurationSettings(Config app) throws RemoteException, IOException {
        while (true) {
            Config.Setting[] settings = app.getSettings();
            String[][] data = new String[settings.length][];
            for (int i = 0; i < settings.length; i++) {
                data[i] = new String[2];
                data[i][0] = settings[i].getName();
                data[i][1] = settings[i].getValue();
            }
            new Table(new String[]{"Setting", "Value"}, data).display();

            String input = readInput("Do you want to modify these values?", "n");
            // Only "y" or "Y" starts an edit; "yes" or blank exits. During an edit, a blank answer
            // keeps the current value, and setSettingValue is still called with that value for
            // every setting.
            if ("Y".equalsIgnoreCase(input)) {
                for (int i = 0; i < settings.length; i++) {
                    input = readInput("New Value for " + settings[i].getName(), settings[i].getValue());
                    app.setSettingValue(settings[i].getName(), input);
                }
            } else {
                break;
            }
        }
    }
}
