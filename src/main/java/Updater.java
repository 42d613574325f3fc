/*
 * Applet that runs a server-side update through CGI requests to the host it was loaded from,
 * showing progress in two labels above an abort button. start() fetches localized strings and
 * probes file-system access; if the probe fails it shows a modal warning and stops, otherwise it
 * builds the UI from applet parameters and hands all network work to one background thread. That
 * thread optionally brings a dial-up link up, posts each listed source and destination to
 * updater.cgi, and polls updater-len.cgi until the expected size is reached. It then runs the
 * after-CGIs, reports the result, brings dial-up down, shows the server log on success and finally
 * calls apache-restart.cgi. The worker's checks and actionPerformed both write stop_everything,
 * which skips the remaining downloads and after-CGIs; doPoints stops the dot animation.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class Updater extends Applet implements ActionListener {

    /**
     * Expected final size of the current download, taken from DNLOADLEN_i; polling stops once the
     * reported length reaches it.
     */
    public int         filelen;
    /**
     * Source and destination of the current download; filename is reused to hold the current
     * after-CGI script name.
     */
    public String      filename, filename_dst;
    public JLabel      state_label = new JLabel("", SwingConstants.CENTER),
                    progress_label = new JLabel("", SwingConstants.CENTER);
    public JButton     button;
    /**
     * 1 makes the worker skip remaining downloads and after-CGIs; set by the abort button, a
     * failed check or a failed download request.
     */
    public int         stop_everything = 0;
    /**
     * Row holding the abort button; the worker removes it when all steps have ended.
     */
    public Panel       pan;
    public Color       myBgColor = Color.white, myFgColor = Color.black;
    /**
     * Set from the DIALUP parameter: 1 brings the link up before the downloads and down
     * afterwards, 2 runs only the bring-down step, and any other value skips both.
     */
    public int         isDialup = 0;
    /**
     * The dot animation loops while this is 1; volatile so that the animating thread sees the
     * worker clearing it.
     */
    public volatile int doPoints = 0;
    public JDialog     logWindowStuff;
    public TextArea    logWindowTA = new TextArea();
    public Dimension   screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    /**
     * Lets the worker's anonymous Thread register the applet as a listener, because inside that
     * thread this refers to the thread.
     */
    public Updater mySelf = this;

    /**
     * Caps the getlang.cgi reply read in start(); a 101st line throws inside that try, keeping
     * the strings already stored.
     */
    public static final int MAX_LANG_STRINGS = 100;
    /**
     * Filled in reply order by start() and read by position afterwards; entries that are never
     * filled stay null.
     */
    public    String[] langStrings  = new String[MAX_LANG_STRINGS];



    private JDialog warningWindow;
    private int     screenX = 800;
    private int     screenY = 600;
    private GridLayout  gr_lo_0_1 = new GridLayout(0, 1);
    /**
     * Packs red 101, green 147 and blue 177 into one RGB int; used as the background of the
     * permission warning.
     */
    private Color blu_chiaro = new Color( (101<<16) + (147<<8) + 177 );
    /**
     * Either empty or ":" plus the code base port; it is appended to the host in every CGI URL.
     */
    public  String strPort = "";

    public void start() {

        // getPort() returns -1 when the code base URL names no port, so strPort stays empty and
        // requests use the default port; a code base on port 8080 gives ":8080".
        int sameport = getCodeBase().getPort();
        if (sameport > 0) strPort = ":" + sameport;
        
        // Translate all static strings
        String langStrParam = "en";
        String langStringList;
        if (getParameter("LANGSTR") != null)
            langStrParam=getParameter("LANGSTR");
        // The request body is a single line, LANGTEXT=<language> followed by '|'-separated keys.
        // Reply lines are stored as they arrive, and later code uses them by position: 0 abort
        // button, 1 connecting state, 2 and 3 connection error and success, 4 and 5 final update
        // result, 6 warning and log dialog title, 7 close button, 8 permission message.
        try {
	    URL url = new URL("http://"+getCodeBase().getHost()+strPort+"/cgi-bin/getlang.cgi");
	    URLConnection urlconn = url.openConnection();
	    urlconn.setDoOutput(true);
	    PrintWriter pw = new PrintWriter(urlconn.getOutputStream());
            langStringList="LANGTEXT="+langStrParam;
            langStringList += "|applet-updater";
            langStringList += "|ABORT-BUT";
            langStringList += "|STATE-CONN";
            langStringList += "|CONN-ERR";
            langStringList += "|CONN-OK";
            langStringList += "|UPG-OK";
            langStringList += "|UPG-ERR";
            langStringList += "|WARNING";
            langStringList += "|CLOSE-BUT";
            langStringList += "|JVMPERMISS";
            langStringList += "|";
            pw.println(langStringList);
	    pw.close();
	    InputStreamReader in = new InputStreamReader(urlconn.getInputStream(),Charset.forName("UTF-8"));
	    BufferedReader reader = new BufferedReader(in);
	    String line;
	    int j=0;
	    while ((line = reader.readLine())!=null){
                langStrings[j++]=line;
	    }
	    reader.close();
	}
        catch (Exception e) {
            System.err.println(e);
        }
        // Japanese selects the logical font name "Default"; every other language uses bold
        // 12-point arial.
        if (langStrParam.equals("jp") || langStrParam.equals("Japanese")) {
            Font myfont = new Font("Default", Font.BOLD, 12);
            setFont(myfont);
        } else {
            Font myfont = new Font("arial", Font.BOLD, 12);
            setFont(myfont);
        }



        screenX = screenSize.width;
        screenY = screenSize.height;

        // Probe access to the local file system; without it show the permission warning
        try {
            File myFile = new File(".");
            // getAbsolutePath resolves against the working directory, which a security manager can
            // refuse; any exception thrown here sends control to the warning branch below.
            String myPath = myFile.getAbsolutePath();
            myPath = myPath.substring(0, myPath.length()-1);
        }
        catch (Exception se) {
            // The dialog is modal, so setVisible(true) blocks start() until actionPerformed hides
            // it on "evmw"; the return that follows leaves the applet without its controls or its
            // worker.
            warningWindow = new JDialog( new JFrame(), langStrings[6], true );

            warningWindow.getContentPane().setBackground(blu_chiaro);
            warningWindow.getContentPane().setForeground(Color.black);

            // Centers the 600 by 130 dialog; on a 1920 by 1080 screen it opens at 660, 475.
            warningWindow.setBounds((screenX/2) - 300, (screenY/2) - 65, 600, 130);

            warningWindow.getContentPane().setLayout(gr_lo_0_1);

            JLabel myLabel = new JLabel(langStrings[8], SwingConstants.CENTER);

            warningWindow.add(myLabel);
            Panel mypanel = new Panel();
            JButton myButton = new JButton(langStrings[7]);

            myButton.setActionCommand("evmw");
            myButton.addActionListener(this);
            mypanel.add(myButton);
        

            warningWindow.add(mypanel);
            warningWindow.setVisible(true);
            return;
        }


        // If we are here, we have access to the local file system
        button = new JButton(langStrings[0]);

        if (getParameter("BGCOLOR") != null) {
            // Drops the first character, such as '#', and parses the rest as hex: "#FFFFFF"
            // becomes 0xFFFFFF, which is white. A value that is not hex throws
            // NumberFormatException out of start().
            myBgColor = new Color(Integer.parseInt(getParameter("BGCOLOR").substring(1),16));
        }
        if (getParameter("FGCOLOR") != null) {
            myFgColor = new Color(Integer.parseInt(getParameter("FGCOLOR").substring(1),16));
        }
        button.setEnabled(true);
        setBackground(myBgColor);
        setForeground(myFgColor);
        // Three rows: state text, progress text, then the button panel.
        setLayout(new GridLayout(3,1));
        state_label.setBackground(myBgColor);
        state_label.setForeground(myFgColor);
        progress_label.setBackground(myBgColor);
        progress_label.setForeground(myFgColor);
        add(state_label);
        add(progress_label);
        pan = new Panel();
        pan.setBackground(myBgColor);
        pan.setForeground(myFgColor);
        // The "butpres" command makes actionPerformed set stop_everything.
        button.setActionCommand("butpres");
        button.addActionListener(this);
        pan.add(button);
        add(pan);
        // All network work runs on this thread, so start() returns at once; the thread shares the
        // labels, flags and fields above with actionPerformed.
        new Thread() {
            public void run() {

                // DIALUP stuff
                if (getParameter("DIALUP")!=null)
                    isDialup = Integer.parseInt(getParameter("DIALUP"));
                // Mode 1 brings the link up first, and the dots thread started here runs until
                // doPoints is cleared.
                if (isDialup == 1) {
                    state_label.setText(langStrings[1]);
                    doPoints = 1;
                    progress_label.setText("");
                    new Thread() {
                        public void run() {
                            while (doPoints == 1) {
                                // The label length goes 0, 2, 4, 6, 8: a dot pair is added on each
                                // of the first four ticks, and the fifth tick clears the label to
                                // restart the cycle.
                                if (progress_label.getText().length() < 8) {
                                    progress_label.setText(progress_label.getText()+". ");
                                }
                                else {
                                    progress_label.setText("");
                                }
                                try {
                                    this.sleep(500L);
                                }
                                catch (Exception e) {
                                }
                            }
                        }
                    }.start();
                    
                    try {
                        URL url = new URL("http://"+getCodeBase().getHost()+strPort+"/cgi-bin/updialup.sh");
                        URLConnection urlconn = url.openConnection();
                        BufferedReader reader = new BufferedReader(
                                                    new InputStreamReader(urlconn.getInputStream()));
                        String line; 
                        // Set only after the stream has opened, so the reply counts as a failure
                        // unless a line starts with DOK; a reply without one skips all downloads
                        // and after-CGIs. A failure to connect throws before this line and leaves
                        // the flag unchanged.
                        stop_everything = 1;
                        while ((line = reader.readLine())!=null){
                            if (line.startsWith("DERROR"))
                                progress_label.setText(langStrings[2]);
                            if (line.startsWith("DOK")) {
                                progress_label.setText(langStrings[3]);
                                stop_everything = 0;
                            }
                        }
                        doPoints = 0;
                        // The result text stays on screen for two seconds before the download loop
                        // replaces the labels.
                        this.sleep(2000L);
                        reader.close();
                    } 
                    catch (Exception e) {
                        System.err.println("Error: "+e);
                    }

                    // Repeated so the dots thread also ends when an exception skipped the one above.
                    doPoints = 0;

                }
                // END DIALUP STUFF

                for (int i=0; i<Integer.parseInt(getParameter("NUMDNLOAD")); i++) {
                    // NUMDNLOAD is parsed on each pass, and if it is absent parseInt(null) throws
                    // and ends the worker thread.
                    if (stop_everything == 1) 
                        break;
                    // Download i reads DNLOADURL_i, DNLOADDST_i, DNLOADLEN_i and DNLOADMSG_i;
                    // DNLOADLEN_i must parse as an int.
                    filename = getParameter("DNLOADURL_"+i);
                    filename_dst = getParameter("DNLOADDST_"+i);
                    filelen = Integer.parseInt(getParameter("DNLOADLEN_"+i));
                    state_label.setText(getParameter("DNLOADMSG_"+i));
                    logWindowTA.setText("");
                    try {
                        URL url = new URL("http://"+getCodeBase().getHost()+strPort+"/cgi-bin/updater.cgi");
                        URLConnection urlconn = url.openConnection();
                        urlconn.setDoOutput(true);
                        PrintWriter pw = new PrintWriter(urlconn.getOutputStream());
                        // Sends one line with the source and destination separated by a space; the
                        // reply is read to its end, so the request completes before polling
                        // starts.
                        pw.println(filename + " " + filename_dst);
                        pw.close();
                        BufferedReader reader = new BufferedReader(
                                                    new InputStreamReader(urlconn.getInputStream()));
                        String line;
                        while ((line = reader.readLine())!=null){
                        }
                        reader.close();
                    } 
                    catch (Exception e) {
                        System.err.println("Error: "+e);
                        // No download was started: skip the size polling and the steps after it.
                        stop_everything = 1;
                    }

                    int l=0;
                    // Polls until the reported size reaches filelen, so a filelen of 0 or less
                    // means no poll runs. The flag is checked before each poll, so an abort stops
                    // the waiting within one cycle.
                    while (l<filelen) {
                        if (stop_everything == 1) 
                            break;
                        BufferedReader reader = null;
                        try {
                            URL url = new URL("http://"+getCodeBase().getHost()+strPort+"/cgi-bin/updater-len.cgi");
                            URLConnection urlconn = url.openConnection();
                            urlconn.setDoOutput(true);
                            PrintWriter pw = new PrintWriter(urlconn.getOutputStream());
                            pw.println(filename_dst);
                            pw.close();
                            reader = new BufferedReader(
                                                        new InputStreamReader(urlconn.getInputStream()));
                            String line; 
                            while ((line = reader.readLine())!=null){
                                // Each reply line is taken as the current size and the last line
                                // wins; for example, 524288 with filelen 1048576 shows "524288 /
                                // 1048576". A non-numeric line throws into the catch, which closes
                                // the reader, and the loop polls again.
                                l = Integer.parseInt(line); 
                                progress_label.setText(l + " / " +filelen);
                            }
                            this.sleep(600L);
                            reader.close();
                        } 
                        catch (Exception e) {
                            System.err.println("Error: "+e);
                            try {
                                if (reader != null) reader.close();
                            }
                            catch (Exception ce) {
                            }
                        }
                    }
                    progress_label.setText("...");
                }
                // Runs each script AFTERCGI_i under /cgi-bin/ with the message AFTERMSG_i,
                // stopping after the first one whose reply has no UPDATEOK line.
                for (int i=0; i<Integer.parseInt(getParameter("NUMAFTERCGI")); i++) {
                    if (stop_everything == 1) 
                        break;
                    // Disabled once the after-CGIs begin and never enabled again, so an abort can
                    // only happen during the dial-up step and the downloads.
                    button.setEnabled(false);
                    filename = getParameter("AFTERCGI_"+i);
                    state_label.setText(getParameter("AFTERMSG_"+i));
                    progress_label.setText("...");
                    try {
                        URL url = new URL("http://"+getCodeBase().getHost()+strPort+"/cgi-bin/"+filename);
                        URLConnection urlconn = url.openConnection();
                        BufferedReader reader = new BufferedReader(
                                                    new InputStreamReader(urlconn.getInputStream()));
                        String line; 
                        // Same pattern as the dial-up reply: the step counts as failed until a
                        // line starts with UPDATEOK, and the shown texts come from the
                        // CGIERRSTRING and CGIOKSTRING parameters. A connection failure throws
                        // before this line, so the loop moves on to the next script.
                        stop_everything = 1;
                        while ((line = reader.readLine())!=null){
                            if (line.startsWith("ERROR"))
                                progress_label.setText(getParameter("CGIERRSTRING"));
                            if (line.startsWith("UPDATEOK")) {
                                progress_label.setText(getParameter("CGIOKSTRING"));
                                stop_everything = 0;
                            }
                        }
                        this.sleep(2000L);
                        reader.close();
                    } 
                    catch (Exception e) {
                        System.err.println("Error: "+e);
                    }
                }
                state_label.setText("");
                // Removes the button row once no further step can be aborted.
                remove(pan);
                repaint();


                // 0 here means no abort, no failed download request and every dial-up and
                // after-CGI check passed.
                if (stop_everything == 0)
                    progress_label.setText(langStrings[4]);
                else
                    progress_label.setText(langStrings[5]);


                // DIALUP DOWN STUFF
                if ( (isDialup == 1) || (isDialup == 2) ) {
                    // Runs for modes 1 and 2 whatever the outcome; the reply is read to its end.
                    try {
                    URL url = new URL("http://"+getCodeBase().getHost()+strPort+"/cgi-bin/downdialup.sh");
                    URLConnection urlconn = url.openConnection();
                    BufferedReader reader = new BufferedReader(
                                                new InputStreamReader(urlconn.getInputStream()));
                    String line; 
                    while ((line = reader.readLine())!=null){
                        if (line.startsWith("DOK"))
                            ;
                    }
                    reader.close();
                    } 
                    catch (Exception e) {
                        System.err.println("Error: "+e);
                    }
                }
                // END DIALUP DOWN STUFF

                // LOG WINDOW STUFF
                if (stop_everything == 0) {
                    try {
                        // Runs only after success; each reply line is appended to logWindowTA and
                        // counted, and the dialog appears only if at least one line came back.
                        URL url = new URL("http://"+getCodeBase().getHost()+strPort+"/cgi-bin/updater-log.cgi");
                        URLConnection urlconn = url.openConnection();
                        BufferedReader reader = new BufferedReader(
                                                    new InputStreamReader(urlconn.getInputStream()));
                        String line; 
                        int j=0;
                        while ((line = reader.readLine())!=null){
                            j++;
                            logWindowTA.append(line+"\n");
                        }
                        if (j>0) {
                            GridBagConstraints gridBagConstraints;
                            // Non-modal, so the worker goes on to the restart request while the
                            // log is shown.
                            logWindowStuff = new JDialog( new JFrame(), langStrings[6], false );
                            logWindowStuff.getContentPane().setLayout(new GridBagLayout());
                            // Full screen width less 100 pixels on each side, 300 pixels high and
                            // centered vertically; on a 1920 by 1080 screen the bounds are 100,
                            // 390, 1720, 300.
                            logWindowStuff.setBounds(100, screenSize.height/2-150, screenSize.width-200, 300);
                            logWindowStuff.setBackground(myBgColor);
                            logWindowStuff.setForeground(myFgColor);



                            gridBagConstraints = new GridBagConstraints();
                            gridBagConstraints.gridx = 0;
                            gridBagConstraints.gridy = 0;
                            gridBagConstraints.gridwidth = 1;
                            gridBagConstraints.gridheight = 1;
                            // Row 0: the text area fills in both directions and, with weight 1,
                            // takes all extra space.
                            gridBagConstraints.fill = GridBagConstraints.BOTH;
                            gridBagConstraints.anchor = GridBagConstraints.NORTH;
                            gridBagConstraints.weightx = 1.0;
                            gridBagConstraints.weighty = 1.0;
                            logWindowTA.setForeground(Color.black);
                            logWindowTA.setBackground(Color.white);
                            logWindowTA.setEditable(false);

                            logWindowStuff.getContentPane().add(logWindowTA, gridBagConstraints);

                            Panel pan1 = new Panel();
                            pan1.setBackground(myBgColor);
                            JButton myb1 = new JButton(langStrings[7]);
                            myb1.setForeground(myFgColor);
                            myb1.setBackground(myBgColor);
                            myb1.setActionCommand("logCW");
                            // "logCW" reaches actionPerformed, which hides this dialog.
                            myb1.addActionListener(mySelf);
                            pan1.add(myb1);
                            gridBagConstraints.gridx = 0;
                            gridBagConstraints.gridy = 1;
                            gridBagConstraints.gridwidth = 1;
                            gridBagConstraints.gridheight = 1;
                            // Row 1: the close button panel has zero weight, so it keeps its
                            // preferred height.
                            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
                            gridBagConstraints.anchor = GridBagConstraints.NORTH;
                            gridBagConstraints.weightx = 0.0;
                            gridBagConstraints.weighty = 0.0;
                            logWindowStuff.getContentPane().add(pan1, gridBagConstraints);


                            logWindowStuff.setVisible(true);
                        }
                        reader.close();
                    } 
                    catch (Exception e) {
                        System.err.println("Error: "+e);
                    }
                }
                doPoints = 0;
                // END LOG WINDOW STUFF

                try {
                    // Requested last on every path that reaches here, after success or failure;
                    // the reply is drained, and errors are logged with their own prefix.
                    URL url = new URL("http://"+getCodeBase().getHost()+strPort+"/cgi-bin/apache-restart.cgi");
	            URLConnection urlconn = url.openConnection();
	            BufferedReader reader = new BufferedReader(
						new InputStreamReader(urlconn.getInputStream()));
		    String line;
	            while ((line = reader.readLine())!=null){
			;
		    }
	            reader.close();
                } 
                catch (Exception e) {
	            System.err.println("APRestart Error: "+e);
		}
                return;
            }
        }.start();
        return;
    }

    public void actionPerformed(ActionEvent ae) {

        // "evmw" comes from the permission warning: hiding the modal dialog releases start(), and
        // then the browser is sent to closew.html on the same host and port; any exception there
        // is ignored.
        if (ae.getActionCommand() == "evmw") {
            warningWindow.setVisible(false);
            try {
                getAppletContext().showDocument(new URL("http://"+getCodeBase().getHost()+strPort+"/closew.html"));
            }
            catch(Exception e) {
            }
            warningWindow = null;
            return;
        }

        // The worker checks stop_everything only between steps, so a request already under way
        // finishes first.
        if (ae.getActionCommand() == "butpres")
            stop_everything = 1;
        else if (ae.getActionCommand() == "logCW") {
            // Only hides the log dialog; by this point the worker has already moved past showing
            // it.
            logWindowStuff.setVisible(false);
        }
        return;
    }
}
