/*
 * Reads a report CSV file, merges its data rows into groups while summing their quantity columns,
 * then shows the original and merged rows in two tables and writes the merged rows to a new CSV
 * file. The Process button runs processAction, which parses the input, wraps each row below the
 * heading row in a CSVDataRow, sorts them by chain and station, and folds each row into the first
 * matching group built so far. Grouping by station range uses the tolerance fields and the
 * run-name checkbox, while grouping by extended description ignores them. File names, settings and
 * window size persist through a properties file that is loaded in the constructor and written on
 * exit.
 */
package com.obtenix.qm.mndotcsvcombine;

import com.Ostermiller.util.ExcelCSVParser;
import com.Ostermiller.util.ExcelCSVPrinter;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * The frame owns every widget as a field. The two tolerance fields are refreshed on each Process
 * run and then read by the station-range search while rows are grouped.
 */
public class MNDOTCSVCombine extends javax.swing.JFrame {
    private String appDialogTitle = "MNDOT Payitem By Quantity Report - Combine Rows";
    private static String appName = "MNDOTCSVCombine";
    /**
     * Both file names are relative paths, so they resolve against the working directory the
     * program starts in.
     */
    private static String propertiesFilename = appName + ".properties";
    private static String logFilename = appName + ".log";
        
    /**
     * One chooser serves both browse buttons, so a folder picked in one dialog is where the other
     * dialog opens.
     */
    private static JFileChooser fc;
    /**
     * Filled from disk in the constructor, read by getProperties and getWindowProperties, refilled
     * by setProperties and written back in beforeExitAction.
     */
    private static Properties properties;
    private static String PROPERTY_TEXT_CSVFILENAME_ORIGINAL = "PROPERTY_TEXT_CSVFILENAME_ORIGINAL";
    private static String PROPERTY_TEXT_CSVFILENAME_NEW = "PROPERTY_TEXT_CSVFILENAME_NEW";
    private static String PROPERTY_TOLERANCE_STATION = "PROPERTY_TOLERANCE_STATION";
    private static String PROPERTY_TOLERANCE_OFFSET = "PROPERTY_TOLERANCE_OFFSET";
    private static String PROPERTY_CHECKBOX_MATCH_RUN_NAME = "PROPERTY_TOGGLE_MATCH_RUN_NAME";
    private static String PROPERTY_FRAME_SIZE_WIDTH = "PROPERTY_FRAME_SIZE_WIDTH";
    private static String PROPERTY_FRAME_SIZE_HEIGHT = "PROPERTY_FRAME_SIZE_HEIGHT";
    private static String PROPERTY_FRAME_EXTENDED_STATE = "PROPERTY_FRAME_EXTENDED_STATE";
    private static String PROPERTY_RADIO_REPORT_TYPE = "PROPERTY_RADIO_REPORT_TYPE";
    /**
     * These two values record which report-type radio button is selected. getProperties compares
     * the stored text against them exactly.
     */
    private static String REPORT_TYPE_QUANTITY_BY_PAYITEM_COMBINED = "REPORT_TYPE_QUANTITY_BY_PAYITEM_COMBINED";
    private static String REPORT_TYPE_QUANTITY_BY_EXTENDED_DESCRIPTION = "REPORT_TYPE_QUANTITY_BY_EXTENDED_DESCRIPTION";
    
    /**
     * Set in the constructor, which also attaches a file handler, so every log call after that
     * point goes to the log file.
     */
    private static Logger logger;

    
    /**
     * Rows 0 through this index are header rows. They are copied unchanged to the output, and only
     * the rows after it are grouped.
     */
    private static final int INDEX_ROW_Headings = 3;
	/**
	 * Evaluates to 0. Its cells supply the first line of each quantity column's table heading.
	 */
	private static final int INDEX_ROW_Payitems = INDEX_ROW_Headings - 3;
	
	/**
	 * Each end of a station range uses four columns: an absolute value, a station, a region and a
	 * formatted text. Only the absolute values and the two offsets are parsed as numbers; the
	 * other columns are copied as text when a group's range widens.
	 */
	private static final int INDEX_COL_Chain = 0;
	private static final int INDEX_COL_absoluteStationMin = 1;
	private static final int INDEX_COL_stationMin = 2;
	private static final int INDEX_COL_regionMin = 3;
	private static final int INDEX_COL_stationMinFormatted = 4;
	private static final int INDEX_COL_absoluteStationMax = 5;
	private static final int INDEX_COL_stationMax = 6;
	private static final int INDEX_COL_regionMax = 7;
	private static final int INDEX_COL_stationMaxFormatted = 8;
	private static final int INDEX_COL_offsetMin = 9;
	private static final int INDEX_COL_offsetMax = 10;
	private static final int INDEX_COL_runName = 11; 

	/**
	 * Grouping key for the extended-description report. Matching is exact and case-sensitive.
	 */
	private static final int INDEX_COL_extendedDescription = 14;
	/**
	 * First summed column. Every column from here to the end of a row is treated as a quantity.
	 */
	private static final int INDEX_COL_quantities = 16;
	
	/**
	 * Defaults match the initial text of the tolerance fields. They are overwritten only when the
	 * field text parses as a double, so invalid text keeps the last good value.
	 */
	double tolerance_station = 5;
	double tolerance_offset = 0.5;
	
    /**
     * Order matters: logging first, then properties, then the widgets, then the stored values
     * pushed into those widgets, and finally the window size and state.
     */
    public MNDOTCSVCombine() {    	
    	logger = Logger.getLogger("MNDOTCSVCombine");
    	
    	try {
            // A log file that cannot be opened ends the program with status 1 before any window is
            // shown.
            Handler fh = new FileHandler(logFilename);
            fh.setFormatter(new SimpleFormatter());
            logger.addHandler(fh);
    	} catch (Exception exp) {
    		exp.printStackTrace();
    		System.exit(1);
    	}

    	properties = new Properties();
    	
        try {

            // load properties file
            FileInputStream propertiesStream = new FileInputStream(new File(propertiesFilename));
            // A missing file is normal on first run. The table fields and defaults from
            // initComponents then stay in effect.
            properties.load(propertiesStream);
            propertiesStream.close();
            logger.info("Loaded properties file \"" + propertiesFilename + "\"");
                        
        } catch (FileNotFoundException ex) {
            logger.info("Properties file \"" + propertiesFilename + "\" not found. New one will be created on exit.");
            
        } catch (IOException ex) {
            // Exception during load
        }
    	
        // Initialize all GUI components
        initComponents();
        
        // Set property values for GUI components 
        getProperties();
    	
        // Create file chooser
        fc = new JFileChooser();
        
        //Set the title.
        setTitle(appDialogTitle);

        // Runs after pack() and getProperties, so a stored size replaces the packed size. With no
        // stored state, the window opens maximized.
        getWindowProperties();
        
    }
    
    /**
     * Builds every widget, wires the button and radio listeners to the handler methods below, and
     * lays out the frame with GroupLayout. It must run before any code that reads or sets a widget
     * field.
     */
    private void initComponents() {
        buttonGroupReportType = new ButtonGroup();
        labelFilename = new JLabel();
        textFieldFilename = new JTextField();
        labelOutputFilename = new JLabel();
        textFieldOutputFilename = new JTextField();
        panelSettings = new JPanel();
        labelStationTolerance = new JLabel();
        textFieldStationTolerance = new JTextField();
        labelOffsetTolerance = new JLabel();
        textFieldOffsetTolerance = new JTextField();
        checkboxMatchRunName = new JCheckBox();
        tabbedPaneTables = new JTabbedPane();
        scrollPaneOriginal = new JScrollPane();
        tableOriginal = new JTable();
        scrollPaneCombined = new JScrollPane();
        tableCombined = new JTable();
        buttonBrowse1 = new JButton();
        buttonBrowse2 = new JButton();
        buttonProcess = new JButton();
        buttonExit = new JButton();
        panelReportType = new JPanel();
        radioQuantityByPayitemCombined = new JRadioButton();
        radioQuantityByExtendedDescription = new JRadioButton();

        // With EXIT_ON_CLOSE, the listener added below still runs first, so settings are saved
        // before the program ends.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        labelFilename.setText("CSV Filename");

        labelOutputFilename.setText("CSV Output Filename");

        panelSettings.setBorder(BorderFactory.createTitledBorder("Settings"));

        labelStationTolerance.setLabelFor(textFieldStationTolerance);
        labelStationTolerance.setText("Station Tolerance");

        // These defaults equal the tolerance_station and tolerance_offset field values.
        textFieldStationTolerance.setText("5");

        labelOffsetTolerance.setText("Offset Tolerance");

        textFieldOffsetTolerance.setText("0.5");

        checkboxMatchRunName.setText("Match Run Name");
        checkboxMatchRunName.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        checkboxMatchRunName.setMargin(new Insets(0, 0, 0, 0));

        // Labels sit in one column and their text fields in the next. The run-name checkbox is
        // placed below them.
        GroupLayout panelSettingsLayout = new GroupLayout(panelSettings);
        panelSettings.setLayout(panelSettingsLayout);
        panelSettingsLayout.setHorizontalGroup(
            panelSettingsLayout.createParallelGroup(GroupLayout.LEADING)
            .add(panelSettingsLayout.createSequentialGroup()
                .addContainerGap()
                .add(panelSettingsLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(panelSettingsLayout.createSequentialGroup()
                        .add(panelSettingsLayout.createParallelGroup(GroupLayout.TRAILING, false)
                            .add(GroupLayout.LEADING, labelStationTolerance, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .add(GroupLayout.LEADING, labelOffsetTolerance, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(panelSettingsLayout.createParallelGroup(GroupLayout.LEADING, false)
                            .add(textFieldOffsetTolerance)
                            .add(textFieldStationTolerance, GroupLayout.DEFAULT_SIZE, 130, Short.MAX_VALUE)))
                    .add(checkboxMatchRunName))
                .addContainerGap(167, Short.MAX_VALUE))
        );
        panelSettingsLayout.setVerticalGroup(
            panelSettingsLayout.createParallelGroup(GroupLayout.LEADING)
            .add(panelSettingsLayout.createSequentialGroup()
                .add(panelSettingsLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(labelStationTolerance)
                    .add(textFieldStationTolerance, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(panelSettingsLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(labelOffsetTolerance)
                    .add(textFieldOffsetTolerance, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(checkboxMatchRunName))
        );

        // Both tables start with no rows or columns. populateTables replaces their models after
        // each Process run.
        tableOriginal.setModel(new DefaultTableModel(
            new Object [][] {

            },
            new String [] {

            }
        ));
        // With auto-resize off, columns keep their own widths and the scroll pane scrolls sideways
        // for reports with many quantity columns.
        tableOriginal.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        scrollPaneOriginal.setViewportView(tableOriginal);

        tabbedPaneTables.addTab("Original", scrollPaneOriginal);

        tableCombined.setModel(new DefaultTableModel(
            new Object [][] {

            },
            new String [] {

            }
        ));
        tableCombined.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        scrollPaneCombined.setViewportView(tableCombined);

        tabbedPaneTables.addTab("Combined", scrollPaneCombined);

        // The browse icon is loaded from the classpath, next to this class's package.
        buttonBrowse1.setIcon(new ImageIcon(getClass().getResource("/com/obtenix/qm/mndotcsvcombine/icon_browse.gif")));
        buttonBrowse1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonBrowse1ActionPerformed(evt);
            }
        });

        buttonBrowse2.setIcon(new ImageIcon(getClass().getResource("/com/obtenix/qm/mndotcsvcombine/icon_browse.gif")));
        buttonBrowse2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonBrowse2ActionPerformed(evt);
            }
        });

        buttonProcess.setText("Process");
        buttonProcess.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonProcessActionPerformed(evt);
            }
        });

        buttonExit.setText("Exit");
        buttonExit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonExitActionPerformed(evt);
            }
        });

        panelReportType.setBorder(BorderFactory.createTitledBorder("Report Type"));

        // The button group keeps the two report types mutually exclusive. Payitem-combined is
        // selected at start, which matches the settings panel being enabled.
        buttonGroupReportType.add(radioQuantityByPayitemCombined);
        radioQuantityByPayitemCombined.setSelected(true);
        radioQuantityByPayitemCombined.setText("Quantity By Payitem Combined");
        radioQuantityByPayitemCombined.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        radioQuantityByPayitemCombined.setMargin(new Insets(0, 0, 0, 0));
        // Switching report type only enables or disables the settings. It does not regroup rows
        // until Process is pressed again.
        radioQuantityByPayitemCombined.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                radioQuantityByPayitemCombinedActionPerformed(evt);
            }
        });

        buttonGroupReportType.add(radioQuantityByExtendedDescription);
        radioQuantityByExtendedDescription.setText("Quantity By Extended Description");
        radioQuantityByExtendedDescription.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        radioQuantityByExtendedDescription.setMargin(new Insets(0, 0, 0, 0));
        radioQuantityByExtendedDescription.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                radioQuantityByExtendedDescriptionActionPerformed(evt);
            }
        });

        GroupLayout panelReportTypeLayout = new GroupLayout(panelReportType);
        panelReportType.setLayout(panelReportTypeLayout);
        panelReportTypeLayout.setHorizontalGroup(
            panelReportTypeLayout.createParallelGroup(GroupLayout.LEADING)
            .add(panelReportTypeLayout.createSequentialGroup()
                .addContainerGap()
                .add(panelReportTypeLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(radioQuantityByPayitemCombined)
                    .add(radioQuantityByExtendedDescription))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        panelReportTypeLayout.setVerticalGroup(
            panelReportTypeLayout.createParallelGroup(GroupLayout.LEADING)
            .add(panelReportTypeLayout.createSequentialGroup()
                .addContainerGap()
                .add(radioQuantityByPayitemCombined)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(radioQuantityByExtendedDescription)
                .addContainerGap(19, Short.MAX_VALUE))
        );

        // From top to bottom: the input and output file rows, the report-type and settings panels
        // side by side, the tabbed tables, then the Process and Exit buttons.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(GroupLayout.LEADING, tabbedPaneTables, GroupLayout.DEFAULT_SIZE, 685, Short.MAX_VALUE)
                    .add(GroupLayout.LEADING, layout.createSequentialGroup()
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(labelFilename)
                            .add(labelOutputFilename))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(textFieldOutputFilename, GroupLayout.DEFAULT_SIZE, 522, Short.MAX_VALUE)
                            .add(textFieldFilename, GroupLayout.DEFAULT_SIZE, 522, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING, false)
                            .add(layout.createSequentialGroup()
                                .add(buttonBrowse2, 0, 0, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.RELATED))
                            .add(buttonBrowse1, GroupLayout.PREFERRED_SIZE, 29, Short.MAX_VALUE)))
                    .add(layout.createSequentialGroup()
                        .add(buttonProcess, GroupLayout.PREFERRED_SIZE, 89, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(buttonExit, GroupLayout.PREFERRED_SIZE, 53, GroupLayout.PREFERRED_SIZE))
                    .add(GroupLayout.LEADING, layout.createSequentialGroup()
                        .add(panelReportType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(panelSettings, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );

        // Gives Exit and Process the same width.
        layout.linkSize(new Component[] {buttonExit, buttonProcess}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(labelFilename)
                    .add(buttonBrowse1)
                    .add(textFieldFilename, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(layout.createParallelGroup(GroupLayout.BASELINE)
                        .add(labelOutputFilename)
                        .add(textFieldOutputFilename, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .add(buttonBrowse2))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(panelSettings, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(panelReportType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(tabbedPaneTables, GroupLayout.DEFAULT_SIZE, 342, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(buttonExit)
                    .add(buttonProcess))
                .addContainerGap())
        );

        // Gives the report-type and settings panels the same height.
        layout.linkSize(new Component[] {panelSettings, panelReportType}, GroupLayout.VERTICAL);

        pack();
    }

    /**
     * The tolerances and run-name checkbox are only read by the station-range search, so they are
     * greyed out for the description report.
     */
    private void radioQuantityByExtendedDescriptionActionPerformed(ActionEvent evt) {
    	setSettingsEnabled(false);
    }

    private void radioQuantityByPayitemCombinedActionPerformed(ActionEvent evt) {
    	setSettingsEnabled(true); 	
    }

    /**
     * Only fills in the output path. The file is created or overwritten when Process runs.
     */
    private void buttonBrowse2ActionPerformed(ActionEvent evt) {       
    	int status = fc.showSaveDialog(this);
        if (JFileChooser.APPROVE_OPTION == status) {
            textFieldOutputFilename.setText(fc.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Cancelling the dialog leaves the current path unchanged.
     */
    private void buttonBrowse1ActionPerformed(ActionEvent evt) {                
            // Open file chooser
            int status = fc.showOpenDialog(this);
            if (JFileChooser.APPROVE_OPTION == status) {
            	textFieldFilename.setText(fc.getSelectedFile().getAbsolutePath());
            }                
    }

    /**
     * Saves settings before exiting, as window closing does.
     */
    private void buttonExitActionPerformed(ActionEvent evt) {
    	beforeExitAction();
    	System.exit(0);
    }

    private void formWindowClosing(WindowEvent evt) {
    	beforeExitAction();
    }

    /**
     * Copies the widget state into properties, then writes the whole set to the properties file.
     * Failures are only logged, so exit goes ahead either way.
     */
    private void beforeExitAction() {
    	setProperties();
    	try {
    		properties.store(new FileOutputStream(new File(propertiesFilename)),"");
    		logger.info("Writing properties to " + propertiesFilename);
    	} catch (Exception ex) {
    		logger.warning("Error storing properites in " + propertiesFilename + " : " + ex.toString());
    	}
    }

    private void buttonProcessActionPerformed(ActionEvent evt) {
    	processAction();
    }
    
    /**
     * If the Windows look and feel is not available, Swing keeps its default. The frame is then
     * built on the event dispatch thread.
     */
    public static void main(String args[]) {
    	try {
    		UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
    	} catch (Exception exp) {
    		System.out.println("Windows look and feel not found");
    	}
        
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new MNDOTCSVCombine().setVisible(true);
            }
        });
    }
        
    /**
     * Runs on the event thread, so the window does not respond until the file has been read,
     * grouped, shown and written. Data rows are everything after row INDEX_ROW_Headings.
     */
    private void processAction() {
    	
    	String [][] csvStrings = null;
    	
    	// get all rows from original CSV file 
    	try {
			// read CSV file contents into strings
	    	String filename = textFieldFilename.getText();
			// getAllValues returns one array per CSV line. Rows may differ in length.
			ExcelCSVParser p = new ExcelCSVParser(new FileInputStream(new File(filename)));
			csvStrings = p.getAllValues();
			p.close();
		} catch (Exception exp) {
			// Any failure opening or parsing the input is logged and ends processing, and the
			// tables and output file are left as they were.
			logger.warning("Error reading " + textFieldFilename.getText() + " : " + exp.toString());
			return;
		}
    	
		// Get tolerance values from text fields
    	try {
    		// If parsing fails, the value from the previous run, or the default, is used.
    		tolerance_station = Double.parseDouble(textFieldStationTolerance.getText());
    	} catch (Exception exp) {
    		// do nothing
    	}
    	
    	try {
    		tolerance_offset = Double.parseDouble(textFieldOffsetTolerance.getText());
    	} catch (Exception exp) {
    		// do nothing
    	}
		
    	// Get data rows from original CSV strings
    	int headingsRow = INDEX_ROW_Headings;    	
		// The rows wrap the same String arrays as csvStrings. Grouping works on clones so that
		// these arrays, shown in the Original table, stay unchanged.
		List dataRows = getDataRows(csvStrings,headingsRow);		
		
		// Combine data from data rows
		List newDataRows = combineDataRows(dataRows);
		
		// create new csv string array
		String [][] csvStringsOut = new String[headingsRow + 1 + newDataRows.size()][];
		
		// add original data until reaching heading
		for (int i=0; i<=headingsRow; i++) {
			// Header rows are shared by reference with the input array. For example, with 10 input
			// rows of which 6 merge into 3 groups, the output has 4 header rows plus 3 rows, 7 in
			// all.
			csvStringsOut[i] = csvStrings[i];
		}
		
		// add new combined rows to csv strings output array
		addNewRowsToCSVOutput(headingsRow, csvStringsOut, newDataRows);
				
		// populate tables with original and combined data
		populateTables(csvStrings,csvStringsOut);
		
		// Output csv file with new rows
		outputCSVFile(csvStringsOut);
		
    }
    
    /**
     * Writes each group's row array into the output array, starting just below the heading row, in
     * the order the groups were first created.
     */
    private void addNewRowsToCSVOutput(int headingsRow, String[][] csvStringsOut, List newDataRows) {
		int i = headingsRow + 1;
		Iterator itr = newDataRows.iterator();
		while (itr.hasNext()) {
			// get next row from new data rows list
			String[] row = ((CSVDataRow)itr.next()).csvDataRowStrings;
			// add row to csv output array
			csvStringsOut[i] = row;
			// increment new data row counter
			i++;			
		}        
    }
    
    /**
     * The output file is opened with a plain FileWriter, so an existing file at that path is
     * replaced.
     */
    private void outputCSVFile(String[][] csvStringsOut) {
        ExcelCSVPrinter csvWriter = null;
        try {
        	String outputFilename = textFieldOutputFilename.getText();
        	FileWriter fr = new FileWriter(new File(outputFilename));
        	csvWriter = new ExcelCSVPrinter(fr);
            // Writes every row, header rows included. An IOException is printed and logged.
            csvWriter.println(csvStringsOut);
            fr.close();
        } catch (IOException ex) {
        	ex.printStackTrace();
        	logger.warning("Error writing " + textFieldOutputFilename.getText() + " : " + ex.toString());
        }
    }
    
    /**
     * Each row after the heading row becomes a CSVDataRow that keeps its file row index and shares
     * its String array with csvStrings.
     */
    private List getDataRows(String[][] csvStrings, int headingsRow) {
    	int numberOfRows = csvStrings.length; 
		List dataRows = new ArrayList();
		for (int i=headingsRow+1; i<numberOfRows; i++) {		
			CSVDataRow r = new CSVDataRow(i,csvStrings[i]);
			dataRows.add(r);
		}	
		return dataRows;
    }
    
    /**
     * Sorting first makes rows on the same chain meet in ascending minimum-station order. A
     * station-range group therefore starts from its lowest station, and later rows are measured
     * against it.
     */
    private List combineDataRows(List dataRows) {
		// sort rows by station position
		Collections.sort(dataRows, new CSVDataRowStationComparator());
				    		   	
		// Holds one row per group, in creation order. This is the order the output rows take.
		List newDataRows = new ArrayList();
		Iterator dataRowsItr = dataRows.iterator();		
		while (dataRowsItr.hasNext()) {
			CSVDataRow dr = (CSVDataRow) dataRowsItr.next();			
			addDataRowToNewDataRows(dr, newDataRows);		
		}	
		
		return newDataRows;
    }
           
    /**
     * Either a clone opens a new group, or the group's first row absorbs a clone. Because combine
     * overwrites cells, the clones keep that from reaching the arrays in csvStrings.
     */
    private void addDataRowToNewDataRows(CSVDataRow row, List newDataRows) {
    	// try to find a row in new data rows list belonging to the same group
		CSVDataRow sameGroupRow = findRowWithSameGroup(row, newDataRows);		
    	if ( null == sameGroupRow) {
			// add row to new data rows
			newDataRows.add(row.clone());
		}
		else {
			// combine row with existing row
			sameGroupRow.combine((CSVDataRow)row.clone());
		}    	
    }
    
    /**
     * The selected radio button picks the grouping rule. If neither is selected, null is returned
     * and every row becomes its own group.
     */
    private CSVDataRow findRowWithSameGroup(CSVDataRow row, List newDataRows) {
    	if (radioQuantityByExtendedDescription.isSelected())
    		return findRowWithSameGroup_ByExtendedDescription(row, newDataRows);
    	else if (radioQuantityByPayitemCombined.isSelected())
    		return findRowWithSameGroup_ByStationRange(row, newDataRows);
		return null;
    }
    
    /**
     * A null or empty description never matches, so such rows are never merged. Otherwise the
     * first group whose description is exactly equal is returned.
     */
    private CSVDataRow findRowWithSameGroup_ByExtendedDescription(CSVDataRow row, List newDataRows) {
		Iterator itr = newDataRows.iterator();
		while (itr.hasNext()) {
			CSVDataRow newRow = (CSVDataRow)itr.next();
			if ( (null != row.extendedDescription) && ( false == row.extendedDescription.equals("")) &&
				 (row.extendedDescription.equals(newRow.extendedDescription))) {
    			return newRow;
    		}
		}
    	return null;
    	}
       
    /**
     * Rows without station info always start their own group. For other rows, the search returns
     * the first group on the same chain, with the same run name when that is required, whose
     * minimum station and minimum offset are both within tolerance. Maximum values are not
     * compared.
     */
    private CSVDataRow findRowWithSameGroup_ByStationRange(CSVDataRow row, List newDataRows) {
    	if (false == row.hasStationInfo ) return null;
    	boolean matchRunName = checkboxMatchRunName.isSelected();
		Iterator itr = newDataRows.iterator();
		while (itr.hasNext()) {
			CSVDataRow newRow = (CSVDataRow)itr.next();
			// A candidate group is skipped when the run names differ and matching is on, when the
			// group has no station info, or when the chains differ.
			if ( 
					(true == matchRunName && (false == row.runName.equals(newRow.runName))) ||
					(false == newRow.hasStationInfo ) || 
					(false == row.chain.equals(newRow.chain))
					) {
				continue;
			}
			// In this mode the group's station values are never widened, so the distance is always
			// measured from the group's first row. With tolerance 5, rows at 100, 104 and 108 give
			// groups {100, 104} and {108}, because |108 − 100| = 8.
			boolean minStaWithinTolerance = areDoublesWithinTolerance(row.absoluteStationMin, newRow.absoluteStationMin, tolerance_station);
    		boolean minOffsetWithinTolerance = areDoublesWithinTolerance(row.offsetMin, newRow.offsetMin, tolerance_offset);
    		if (minStaWithinTolerance && minOffsetWithinTolerance) {
    			return newRow;
    		}		
		}
    	return null;
    }
    
    /**
     * Orders by chain text using String.compareTo, then by absolute minimum station as a number.
     * It has no tie-break beyond that, and Collections.sort keeps the input order of equal rows.
     */
    private class CSVDataRowStationComparator implements Comparator {		
		public int compare(Object o1, Object o2) {
			CSVDataRow row1 = (CSVDataRow) o1;
			CSVDataRow row2 = (CSVDataRow) o2;
			// Rows without station info sort after all rows that have it, so they appear at the
			// end of the output. Two such rows compare equal, so they keep their input order.
			if (false ==  row1.hasStationInfo) {
				return (false == row2.hasStationInfo) ? 0 : 1;
			} else if (false ==  row2.hasStationInfo) {
				return -1;
			}
			// first, compare by chain
			int status = row1.chain.compareTo(row2.chain);
			// Any chain difference settles the order before stations are compared.
			if (0 != status) {
				return status;
			}
			// Chains match
			// Last compare by station min
			return (new Double(row1.absoluteStationMin)).compareTo(new Double(row2.absoluteStationMin));    			
		}
    }    
        
    /**
     * One parsed data row. The number fields mirror columns of csvDataRowStrings, which combine
     * and setMinMaxStationsAndOffsets update together.
     */
    private class CSVDataRow implements Comparable {    	
    	int rowNumber;
    	double absoluteStationMin;
    	double absoluteStationMax;
    	double offsetMin;
    	double offsetMax;
    	String chain;
    	String runName;
    	String extendedDescription;
    	/**
    	 * Becomes false if any of the four numeric columns is missing or not a number. The row
    	 * then matches no station-range group and sorts last.
    	 */
    	boolean hasStationInfo = true;
    	String[] csvDataRowStrings; 
    	
    	CSVDataRow(int _rowNumber, String[] _csvDataRow) {
    		rowNumber = _rowNumber;
    		csvDataRowStrings = _csvDataRow;
    		chain = csvDataRowStrings[INDEX_COL_Chain];
    		runName = csvDataRowStrings[INDEX_COL_runName];
    		extendedDescription = csvDataRowStrings[INDEX_COL_extendedDescription];
    		
    		// The parses run in order, so a failure part-way leaves the earlier fields set. Only
    		// hasStationInfo tells whether all four are valid.
    		try {
    			absoluteStationMin = Double.parseDouble(csvDataRowStrings[INDEX_COL_absoluteStationMin]);
    			absoluteStationMax = Double.parseDouble(csvDataRowStrings[INDEX_COL_absoluteStationMax]);
    			offsetMin = Double.parseDouble(csvDataRowStrings[INDEX_COL_offsetMin]);
    			offsetMax = Double.parseDouble(csvDataRowStrings[INDEX_COL_offsetMax]);
    		} catch (Exception exp) {
    			hasStationInfo = false;
    		}
    	}   	
    	
    	/**
    	 * Orders by source row number. Clones all carry −1, so any two clones compare equal.
    	 */
    	public int compareTo(Object o) {
    		CSVDataRow that = (CSVDataRow) o;
    	    return (new Integer(this.rowNumber)).compareTo(new Integer(that.rowNumber));
    	}
       	
    	/**
    	 * Folds another row into this group row. In the description report the station and offset
    	 * range also widens. Then each quantity cell becomes the numeric sum of both rows.
    	 */
    	private void combine(CSVDataRow row) {
    		if (radioQuantityByExtendedDescription.isSelected())
    			setMinMaxStationsAndOffsets(row);
    		// Loops to the length of the incoming row, on the assumption that this row is at least
    		// as long.
    		for (int i=INDEX_COL_quantities; i<row.csvDataRowStrings.length; i++) {
        		double thisDouble = 0.0;
        		double rowDouble = 0.0;
        		try {
        			thisDouble = Double.parseDouble(csvDataRowStrings[i]);
        		} catch (Exception exp) {
        			// do nothing
        			thisDouble = 0.0;
        		}
        		try {
        			rowDouble = Double.parseDouble(row.csvDataRowStrings[i]);        			
        		} catch (Exception exp) {
        			// do nothing
        			rowDouble = 0.0;
        		}        		
        		// Blank or non-numeric cells count as 0. For example, "2" and "3" give "5.0",
        		// "2.5" and "" give "2.5", and "3" and "-3" give an empty cell.
        		double newValue = thisDouble + rowDouble;
        		// A zero sum is written as an empty cell, so empty columns stay empty instead of
        		// showing 0.0.
        		if (0.0 == newValue) {
        			csvDataRowStrings[i] = "";        			
        		}
        		else {
        			csvDataRowStrings[i] = "" + newValue;   				
        		}
    		}    		
    	}
    	
    	/**
    	 * Widens this row's range to cover the other row's. The matching text columns are copied
    	 * with each number, so the displayed station, region and formatted cells stay consistent
    	 * with the new minimum or maximum.
    	 */
    	private void setMinMaxStationsAndOffsets(CSVDataRow row) {
    		if (absoluteStationMin > row.absoluteStationMin) {
    			absoluteStationMin = row.absoluteStationMin;	
    			csvDataRowStrings[INDEX_COL_absoluteStationMin] = row.csvDataRowStrings[INDEX_COL_absoluteStationMin];    				
    			csvDataRowStrings[INDEX_COL_stationMin] = row.csvDataRowStrings[INDEX_COL_stationMin];
    			csvDataRowStrings[INDEX_COL_stationMinFormatted] = row.csvDataRowStrings[INDEX_COL_stationMinFormatted];
    		}
    		if (absoluteStationMax < row.absoluteStationMax) {
    			absoluteStationMax = row.absoluteStationMax;    			
    			csvDataRowStrings[INDEX_COL_absoluteStationMax] = row.csvDataRowStrings[INDEX_COL_absoluteStationMax];
    			csvDataRowStrings[INDEX_COL_stationMax] = row.csvDataRowStrings[INDEX_COL_stationMax];    				
    			csvDataRowStrings[INDEX_COL_stationMaxFormatted] = row.csvDataRowStrings[INDEX_COL_stationMaxFormatted];
    		}
    		if (offsetMin > row.offsetMin) {
    			offsetMin = row.offsetMin;
    			csvDataRowStrings[INDEX_COL_offsetMin] = row.csvDataRowStrings[INDEX_COL_offsetMin]; 
    		}
    		if (offsetMax < row.offsetMax) {
    			offsetMax = row.offsetMax;
    			csvDataRowStrings[INDEX_COL_offsetMax] = row.csvDataRowStrings[INDEX_COL_offsetMax];
    		}		
    	}

    	
    	/**
    	 * Builds a new row from a copy of the cell array. The copy is re-parsed and gets row
    	 * number −1, so later changes to the clone do not touch the source row's array.
    	 */
    	@Override
    	protected Object clone() {
    		return new CSVDataRow(-1,csvDataRowStrings.clone());
    	}
    	
    }

    
    /**
     * The bound is inclusive. For example, 100 and 105 with tolerance 5 differ by exactly 5, which
     * is not greater than 5, so they match.
     */
    private boolean areDoublesWithinTolerance(double d1, double d2, double tolerance) {
    	if ((Math.abs(d1 - d2)) > tolerance) {
    		return false;
    	} else {
    		return true;
    	}		
    }
    
    /**
     * Column count comes from the heading row. Quantity columns get two-line headings: the cell
     * from row 0, a newline, then the heading-row cell in parentheses, so "P" over "Q" becomes
     * "P\n (Q)".
     */
    private void populateTables(String [][] csvStrings, String [][] csvStringsOut) {        
        int numberOfColumns = csvStrings[INDEX_ROW_Headings].length;
        String[] columnHeadings = new String[numberOfColumns];
        for (int i=0; i<numberOfColumns; i++) {
        	if (i < INDEX_COL_quantities) {
        		columnHeadings[i] = csvStrings[INDEX_ROW_Headings][i];
        	} else {
        		columnHeadings[i] = csvStrings[INDEX_ROW_Payitems][i] + "\n (" + csvStrings[INDEX_ROW_Headings][i] + ")";
        	}
        }
        // Both tables get new models built from the arrays, including the header rows, under the
        // same headings.
        tableOriginal.setModel(new DefaultTableModel(csvStrings,columnHeadings));
        tableCombined.setModel(new DefaultTableModel(csvStringsOut,columnHeadings));  	
    }
    
       
    /**
     * Only keys found in the file override the widget defaults. An unrecognised report-type value
     * leaves the default selection and settings state as they are.
     */
    private void getProperties() {
        String str;
        
    	// Original CSV Filename
        if (null != (str = properties.getProperty(PROPERTY_TEXT_CSVFILENAME_ORIGINAL))) {
        	textFieldFilename.setText(str);
        }

    	// New CSV Filename
        if (null != (str = properties.getProperty(PROPERTY_TEXT_CSVFILENAME_NEW))) {
        	textFieldOutputFilename.setText(str);
        }

    	// Station Tolerance
        if (null != (str = properties.getProperty(PROPERTY_TOLERANCE_STATION))) {
        	textFieldStationTolerance.setText(str);
        }

    	// Offset Tolerance
        if (null != (str = properties.getProperty(PROPERTY_TOLERANCE_OFFSET))) {
        	textFieldOffsetTolerance.setText(str);
        }
        
    	// Match Run Name
        if (null != (str = properties.getProperty(PROPERTY_CHECKBOX_MATCH_RUN_NAME))) {
        	// new Boolean(String) is true only for "true", ignoring case, so any other stored text
        	// clears the checkbox.
        	checkboxMatchRunName.setSelected(new Boolean(str));
        }

        
        // The settings panel must be enabled or disabled here as well, because setSelected does
        // not fire the radio action listeners.
        if (null != (str = properties.getProperty(PROPERTY_RADIO_REPORT_TYPE))) {
        	if (str.equals(REPORT_TYPE_QUANTITY_BY_PAYITEM_COMBINED)) {
        		radioQuantityByPayitemCombined.setSelected(true);
        		setSettingsEnabled(true);
        	}
        	else if (str.equals(REPORT_TYPE_QUANTITY_BY_EXTENDED_DESCRIPTION)) {
        		radioQuantityByExtendedDescription.setSelected(true);
        		setSettingsEnabled(false);
        	}
        }

       
    }
    
    /**
     * Captures every persisted widget value and the frame geometry as text, ready for
     * beforeExitAction to store.
     */
    private void setProperties() {
    	
    	// Original CSV Filename
		properties.setProperty(PROPERTY_TEXT_CSVFILENAME_ORIGINAL, textFieldFilename.getText());    		
    	// New CSV Filename
		properties.setProperty(PROPERTY_TEXT_CSVFILENAME_NEW, textFieldOutputFilename.getText());    		
    	// Station Tolerance
		properties.setProperty(PROPERTY_TOLERANCE_STATION, textFieldStationTolerance.getText());    		
    	// Offset Tolerance
		properties.setProperty(PROPERTY_TOLERANCE_OFFSET, textFieldOffsetTolerance.getText());
    	// Match Run Name
		properties.setProperty(PROPERTY_CHECKBOX_MATCH_RUN_NAME, new Boolean(checkboxMatchRunName.isSelected()).toString());
		
    	// Window size
		properties.setProperty(PROPERTY_FRAME_SIZE_WIDTH, new Integer((int)getSize().getWidth()).toString());
		// Both the size and the extended state are saved, so a maximized window is restored
		// maximized.
		properties.setProperty(PROPERTY_FRAME_SIZE_HEIGHT, new Integer((int)getSize().getHeight()).toString());
		properties.setProperty(PROPERTY_FRAME_EXTENDED_STATE, new Integer(getExtendedState()).toString());

		// Report Type
		String value = null;
		if (radioQuantityByExtendedDescription.isSelected()) {
			value = REPORT_TYPE_QUANTITY_BY_EXTENDED_DESCRIPTION;    			
		}
		else if (radioQuantityByPayitemCombined.isSelected()) {
			value = REPORT_TYPE_QUANTITY_BY_PAYITEM_COMBINED;    			    			
		}
		properties.setProperty(PROPERTY_RADIO_REPORT_TYPE, value);   			   		

    }
    
    /**
     * Restores size and state saved by setProperties. Width and height are only applied when both
     * keys are present.
     */
    private void getWindowProperties() {
    	String tmpWidth = properties.getProperty(PROPERTY_FRAME_SIZE_WIDTH);
    	String tmpHeight = properties.getProperty(PROPERTY_FRAME_SIZE_HEIGHT);
		if ((null != tmpWidth) && (null != tmpHeight)) {
			int width = Integer.parseInt(tmpWidth);
			int height = Integer.parseInt(tmpHeight);
			setSize(width,height);
		}
		String tmp = properties.getProperty(PROPERTY_FRAME_EXTENDED_STATE);
		if (null == tmp) {
			// Without a saved state, the first launch opens maximized.
			setExtendedState(Frame.MAXIMIZED_BOTH);
		} else {
			int extendedState = Integer.parseInt(tmp);
			setExtendedState(extendedState);  			
		}
    }
    
    /**
     * Turns on or off every control that only the station-range grouping reads.
     */
    private void setSettingsEnabled(boolean b) {
    	labelStationTolerance.setEnabled(b);			
		labelOffsetTolerance.setEnabled(b);			
		textFieldStationTolerance.setEnabled(b);			
		textFieldOffsetTolerance.setEnabled(b);			
		checkboxMatchRunName.setEnabled(b);			
    }
    
    /**
     * Widget fields are created in initComponents. Handlers and property methods use them after
     * that.
     */
    private javax.swing.ButtonGroup buttonGroupReportType;
    private javax.swing.JButton buttonBrowse1;
    private javax.swing.JButton buttonBrowse2;
    private javax.swing.JButton buttonExit;
    private javax.swing.JButton buttonProcess;
    private javax.swing.JCheckBox checkboxMatchRunName;
    private javax.swing.JScrollPane scrollPaneOriginal;
    private javax.swing.JScrollPane scrollPaneCombined;
    private javax.swing.JTable tableOriginal;
    private javax.swing.JTable tableCombined;
    private javax.swing.JLabel labelFilename;
    private javax.swing.JLabel labelOffsetTolerance;
    private javax.swing.JLabel labelOutputFilename;
    private javax.swing.JLabel labelStationTolerance;
    private javax.swing.JPanel panelSettings;
    private javax.swing.JPanel panelReportType;
    private javax.swing.JRadioButton radioQuantityByExtendedDescription;
    private javax.swing.JRadioButton radioQuantityByPayitemCombined;
    private javax.swing.JTabbedPane tabbedPaneTables;
    private javax.swing.JTextField textFieldFilename;
    private javax.swing.JTextField textFieldOffsetTolerance;
    private javax.swing.JTextField textFieldOutputFilename;
    private javax.swing.JTextField textFieldStationTolerance;
    
}
