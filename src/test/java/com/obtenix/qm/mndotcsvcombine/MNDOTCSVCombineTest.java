/*
 * Exercises the MNDOTCSVCombine frame end to end: each test opens a real frame on the event
 * dispatch thread, reaches its private fields by reflection, fills them, presses buttons, then
 * checks the CSV written to out.csv and the frame's tables. Input files carry four lines before
 * the data (an item line, two filler lines and the headings), so summary and the row counts treat
 * index 4 as the first data row. The before hook removes the properties file and out.csv so each
 * test starts from defaults, and the after hook disposes every frame that open() recorded.
 */
package com.obtenix.qm.mndotcsvcombine;

import static org.junit.Assert.*;

import com.Ostermiller.util.ExcelCSVParser;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the real frame as main builds it: fields are filled and buttons pressed on the event
 * dispatch thread. Runs in target/test-work, where the program keeps its settings and log.
 */
public class MNDOTCSVCombineTest {
    /**
     * Seventeen column names, one per cell that row() builds; the combined output is expected to
     * repeat this line as its fourth row.
     */
    private static final String HEADINGS = "Chain,AbsStaMin,StaMin,RegMin,StaMinF,AbsStaMax,StaMax,RegMax,StaMaxF,OffMin,OffMax,Run,c12,c13,ExtDesc,c15,Qty\n";
    private final File in = new File("in.csv");
    private final File out = new File("out.csv");
    /**
     * Every frame opened by a test, kept so the after hook can dispose it even when an assertion
     * fails midway.
     */
    private final List<MNDOTCSVCombine> frames = new ArrayList<MNDOTCSVCombine>();

    @Before
    public void clean() {
        new File("MNDOTCSVCombine.properties").delete();
        out.delete();
    }

    @After
    public void dispose() throws Exception {
        for (MNDOTCSVCombine f : frames) {
            onEdt(() -> { f.dispose(); return null; });
        }
    }

    /**
     * Runs the callable with invokeAndWait and hands back its value; the one-element array carries
     * the result out of the lambda, which cannot assign a local. It must be called off the event
     * dispatch thread, because invokeAndWait refuses to run from that thread.
     */
    private static <T> T onEdt(Callable<T> c) throws Exception {
        Object[] result = new Object[1];
        try {
            EventQueue.invokeAndWait(() -> {
                try {
                    result[0] = c.call();
                } catch (Exception e) {
                    // Checked exceptions cannot leave a Runnable, so they are wrapped here and
                    // unwrapped from the InvocationTargetException below.
                    throw new RuntimeException(e);
                }
            });
        } catch (InvocationTargetException e) {
            // The cause is the RuntimeException thrown above, so a checked failure reaches the
            // test still wrapped in it.
            throw (Exception) e.getCause();
        }
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    private MNDOTCSVCombine open() throws Exception {
        MNDOTCSVCombine f = onEdt(() -> {
            MNDOTCSVCombine frame = new MNDOTCSVCombine();
            frame.setVisible(true);
            return frame;
        });
        frames.add(f);
        return f;
    }

    /**
     * Reads a declared field of MNDOTCSVCombine whatever its access; passing null as the frame
     * only works for static fields, as with fc.
     */
    private static Object get(Object frame, String name) throws Exception {
        Field field = MNDOTCSVCombine.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(frame);
    }

    private static JTextField text(MNDOTCSVCombine f, String name) throws Exception {
        return (JTextField) get(f, name);
    }

    private static void click(MNDOTCSVCombine f, String name) throws Exception {
        AbstractButton b = (AbstractButton) get(f, name);
        onEdt(() -> { b.doClick(); return null; });
    }

    /** A data row of 17 cells: max station is sta + 10 and max offset is off + 1. */
    private static String row(String chain, String sta, double off, String run, String desc, String qty) {
        // Rows whose station is "x" also get "x" as maximum station, so they carry no station
        // information; otherwise e.g. "100" gives "110.0".
        String max = sta.equals("x") ? "x" : "" + (Double.parseDouble(sta) + 10);
        return chain + "," + sta + ",s,r,f," + max + ",s,r,f," + off + "," + (off + 1) + "," + run + ",,," + desc + ",," + qty + "\n";
    }

    /**
     * Writes the input file, opens a new frame, sets file names, station tolerance and run
     * matching, then selects the report radio before pressing Process so the chosen mode applies.
     */
    private MNDOTCSVCombine process(String rows, String station, boolean matchRunName, String report) throws Exception {
        try (FileWriter w = new FileWriter(in)) {
            w.write(",,,,,,,,,,,,,,,,Item A\nh1\nh2\n" + HEADINGS + rows);
        }
        MNDOTCSVCombine f = open();
        text(f, "textFieldFilename").setText(in.getPath());
        text(f, "textFieldOutputFilename").setText(out.getPath());
        text(f, "textFieldStationTolerance").setText(station);
        ((AbstractButton) get(f, "checkboxMatchRunName")).setSelected(matchRunName);
        click(f, report);
        click(f, "buttonProcess");
        return f;
    }

    /** Chain, minimum and maximum station, minimum and maximum offset and quantity of each data row. */
    private static List<String> summary(String[][] rows) {
        List<String> s = new ArrayList<String>();
        // Skips the item line, two filler lines and headings; e.g. a station 100 row with offset
        // 1.0 and quantity 3 reads "L1 100-110.0 1.0-2.0 3".
        for (int i = 4; i < rows.length; i++) {
            String[] r = rows[i];
            s.add(r[0] + " " + r[1] + "-" + r[5] + " " + r[9] + "-" + r[10] + " " + r[16]);
        }
        return s;
    }

    private String[][] output() throws Exception {
        try (FileReader r = new FileReader(out)) {
            return new ExcelCSVParser(r).getAllValues();
        }
    }

    private static String[][] table(MNDOTCSVCombine f, String name) throws Exception {
        JTable t = (JTable) get(f, name);
        String[][] rows = new String[t.getRowCount()][t.getColumnCount()];
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < rows[i].length; j++) {
                // Cells are cast to String, so this expects the frame to fill its tables with
                // strings only.
                rows[i][j] = (String) t.getValueAt(i, j);
            }
        }
        return rows;
    }

    @Test
    public void startShowsTitle() throws Exception {
        MNDOTCSVCombine f = open();
        assertTrue(f.isShowing());
        assertEquals("MNDOT Payitem By Quantity Report - Combine Rows", f.getTitle());
    }

    @Test
    public void browseButtonsFillTheirFields() throws Exception {
        MNDOTCSVCombine f = open();
        String[][] pairs = {{"buttonBrowse1", "textFieldFilename"}, {"buttonBrowse2", "textFieldOutputFilename"}};
        for (String[] pair : pairs) {
            AbstractButton b = (AbstractButton) get(f, pair[0]);
            // invokeLater rather than onEdt, because the chooser dialog is modal and doClick would
            // block until it closes.
            EventQueue.invokeLater(() -> b.doClick());
            // Polls the shared static chooser every 50 ms for up to ten seconds until it is on
            // screen before approving a file.
            JFileChooser fc = (JFileChooser) get(null, "fc");
            long end = System.currentTimeMillis() + 10000;
            while (!fc.isShowing()) {
                assertTrue("no file chooser for " + pair[0], System.currentTimeMillis() < end);
                Thread.sleep(50);
            }
            File chosen = new File(pair[1] + ".csv").getAbsoluteFile();
            onEdt(() -> { fc.setSelectedFile(chosen); fc.approveSelection(); return null; });
            assertEquals(chosen.getPath(), onEdt(() -> text(f, pair[1]).getText()));
        }
    }

    @Test
    public void reportTypeTogglesSettings() throws Exception {
        MNDOTCSVCombine f = open();
        for (String radio : new String[] {"radioQuantityByExtendedDescription", "radioQuantityByPayitemCombined"}) {
            click(f, radio);
            for (String name : new String[] {"textFieldStationTolerance", "textFieldOffsetTolerance", "checkboxMatchRunName"}) {
                // The tolerance fields and run checkbox are expected to be enabled only for the
                // combined payitem report.
                assertEquals(radio + " " + name, radio.endsWith("Combined"), ((Component) get(f, name)).isEnabled());
            }
        }
    }

    @Test
    public void processCombinesByChainStationOffsetAndRunName() throws Exception {
        String rows = row("L2", "100", 1.0, "A", "", "1")
                + row("L1", "108", 1.0, "A", "", "5")
                + row("L1", "100", 1.0, "A", "", "3")
                + row("L1", "104", 1.2, "A", "", "4")
                + row("L1", "101", 1.0, "B", "", "2");
        process(rows, "5", false, "radioQuantityByPayitemCombined");
        // Without run matching, L1 stations 100, 104 and 101 merge (3+4+2 gives 9.0, written as a
        // double), 108 is 8 from 100 and stays alone, and rows come out sorted by chain then
        // station.
        assertEquals(Arrays.asList("L1 100-110.0 1.0-2.0 9.0", "L1 108-118.0 1.0-2.0 5", "L2 100-110.0 1.0-2.0 1"),
                summary(output()));

        MNDOTCSVCombine f = process(rows, "5", true, "radioQuantityByPayitemCombined");
        String[][] written = output();
        // With run matching, the run B row at 101 splits off, leaving 3+4 = 7.0 for the run A
        // rows.
        assertEquals(Arrays.asList("L1 100-110.0 1.0-2.0 7.0", "L1 101-111.0 1.0-2.0 2", "L1 108-118.0 1.0-2.0 5", "L2 100-110.0 1.0-2.0 1"),
                summary(written));
        assertEquals(HEADINGS.trim(), String.join(",", written[3]));
        assertEquals(summary(written), summary(table(f, "tableCombined")));
        // The original table holds every input line: four before the data plus five rows.
        assertEquals(9, table(f, "tableOriginal").length);
    }

    @Test
    public void processCombinesByExtendedDescription() throws Exception {
        String rows = row("L1", "100", 1.0, "A", "D1", "3")
                + row("L2", "300", 0.5, "B", "D1", "4")
                + row("L1", "200", 1.0, "A", "D2", "5");
        process(rows, "5", true, "radioQuantityByExtendedDescription");
        // Rows merge by description alone: D1 joins chains L1 and L2 across 200 stations, taking
        // station 100 to 310.0 and offset 0.5 to 2.0 with 3+4 = 7.0, while D2 stays apart.
        assertEquals(Arrays.asList("L1 100-310.0 0.5-2.0 7.0", "L1 200-210.0 1.0-2.0 5"), summary(output()));
    }

    @Test
    public void rowsWithoutStationInfoSortLastInInputOrder() throws Exception {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < 400; i++) {
            // Even i get station "x" and odd i get i*10, so stationed rows sit 20 apart, beyond
            // tolerance 5, and nothing merges.
            rows.append(row("L" + (1 + i % 3), i % 2 == 0 ? "x" : "" + (i * 10), 1.0, "A", "", "" + i));
        }
        process(rows.toString(), "5", false, "radioQuantityByPayitemCombined");
        String[][] written = output();
        assertEquals(404, written.length);
        for (int i = 4; i < 204; i++) {
            assertNotEquals("x", written[i][1]);
            assertEquals("x", written[i + 200][1]);
            // The "x" rows follow all 200 stationed rows in input order: row i+200 holds quantity
            // 2*(i-4), i.e. 0, 2, 4 up to 398.
            assertEquals("" + (2 * (i - 4)), written[i + 200][16]);
        }
    }

    @Test
    public void closingTheWindowSavesSettings() throws Exception {
        MNDOTCSVCombine f = open();
        onEdt(() -> {
            text(f, "textFieldFilename").setText("a.csv");
            text(f, "textFieldOutputFilename").setText("b.csv");
            text(f, "textFieldStationTolerance").setText("7");
            text(f, "textFieldOffsetTolerance").setText("0.25");
            ((AbstractButton) get(f, "checkboxMatchRunName")).setSelected(true);
            return null;
        });
        click(f, "radioQuantityByExtendedDescription");
        onEdt(() -> {
            // Calls each listener's windowClosing directly instead of posting an event, so saving
            // happens before the second frame is opened.
            for (WindowListener l : f.getWindowListeners()) {
                l.windowClosing(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
            }
            return null;
        });

        MNDOTCSVCombine g = open();
        assertEquals("a.csv", text(g, "textFieldFilename").getText());
        assertEquals("b.csv", text(g, "textFieldOutputFilename").getText());
        assertEquals("7", text(g, "textFieldStationTolerance").getText());
        assertEquals("0.25", text(g, "textFieldOffsetTolerance").getText());
        assertTrue(((AbstractButton) get(g, "checkboxMatchRunName")).isSelected());
        assertTrue(((AbstractButton) get(g, "radioQuantityByExtendedDescription")).isSelected());
        // The restored description report disables the station tolerance field, as in the toggle
        // test.
        assertFalse(text(g, "textFieldStationTolerance").isEnabled());
    }

    @Test
    public void badInputKeepsTablesOutputAndLastTolerance() throws Exception {
        String rows = row("L1", "100", 1.0, "A", "", "3") + row("L1", "108", 1.0, "A", "", "4");
        MNDOTCSVCombine f = process(rows, "10", false, "radioQuantityByPayitemCombined");
        assertEquals(Arrays.asList("L1 100-110.0 1.0-2.0 7.0"), summary(output()));

        out.delete();
        // A non-numeric tolerance still yields the earlier merge of 100 and 108, so the last valid
        // tolerance of 10 is expected to apply.
        text(f, "textFieldStationTolerance").setText("ten");
        click(f, "buttonProcess");
        assertEquals(Arrays.asList("L1 100-110.0 1.0-2.0 7.0"), summary(output()));

        out.delete();
        // An unreadable input file writes nothing and leaves both tables as the last good run set
        // them: 4+1 combined lines and 4+2 original lines.
        text(f, "textFieldFilename").setText("missing.csv");
        click(f, "buttonProcess");
        assertFalse(out.exists());
        assertEquals(5, table(f, "tableCombined").length);
        assertEquals(6, table(f, "tableOriginal").length);
    }
}
