/*
 * Applet that shows a sequence of images from the images directory under its code base, with
 * toolbar buttons and Page Up/Page Down to step through them and a background slideshow. init
 * builds the toolbars and the ImageDisplay, fills images with file names and shows the first one.
 * Around the shown image it keeps a window of three Image objects (previous, actual, next) and
 * starts loading neighbours with prepareImage before they are needed. play starts a thread that
 * steps forward every two seconds while play stays true; nextImage and previousImage are
 * synchronized so that thread and the event thread do not interleave their updates to the window
 * and index.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

public class JavaSee extends JApplet implements Runnable {

    /**
     * Every file name is resolved against this directory under the code base, both when listing
     * and when loading.
     */
    private static final String IMAGES_DIR = "images";

    public void init() {
        initComponents();
        initMyComponents();
        // The applet parameter, when present, replaces listing the directory.
        String filesNames = getParameter("imagefiles");
        if(filesNames != null)
            loadImages(filesNames);
        else
            loadImages();
        // Requires images to hold at least one name, since elementAt(0) throws on an empty Vector.
        loadInitialImage(0);
    }

    private void initMyComponents() {
        // Created only after initComponents, because jPanel2 must already exist with its
        // BorderLayout.
        display = new ImageDisplay();
        jPanel2.add(display, BorderLayout.CENTER);
    }

    private void initComponents() {
        buttonGroup1 = new ButtonGroup();
        jPanel1 = new JPanel();
        jToolBar1 = new JToolBar();
        jButton1 = new JButton();
        jButton2 = new JButton();
        jButton3 = new JButton();
        jButton4 = new JButton();
        jButton5 = new JButton();
        jPanel3 = new JPanel();
        jToolBar2 = new JToolBar();
        jToggleButton1 = new JToggleButton();
        jToggleButton2 = new JToggleButton();
        jToggleButton3 = new JToggleButton();
        jPanel2 = new JPanel();

        jPanel1.setBackground(new Color(255, 153, 102));
        jToolBar1.setFloatable(false);
        jToolBar1.setRollover(true);
        // Icons are classpath resources from the theme folder; border, content area and focus
        // painting are off, so only the icon is drawn.
        jButton1.setIcon(new ImageIcon(getClass().getResource("/Themes/Default/previous.gif")));
        jButton1.setBorderPainted(false);
        jButton1.setContentAreaFilled(false);
        jButton1.setFocusPainted(false);
        jButton1.setPreferredSize(new Dimension(40, 40));
        jButton1.setPressedIcon(new ImageIcon(getClass().getResource("/Themes/Default/previous_pressed.gif")));
        jButton1.setRolloverIcon(new ImageIcon(getClass().getResource("/Themes/Default/previous_over.gif")));
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        // Key events reach only the focused component, so each of the five buttons gets the same
        // listener, and all of them route to keyPressed.
        jButton1.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                jButton1KeyPressed(evt);
            }
        });

        jToolBar1.add(jButton1);
        jButton2.setIcon(new ImageIcon(getClass().getResource("/Themes/Default/play.gif")));
        jButton2.setBorderPainted(false);
        jButton2.setContentAreaFilled(false);
        jButton2.setFocusPainted(false);
        jButton2.setPreferredSize(new Dimension(40, 40));
        jButton2.setPressedIcon(new ImageIcon(getClass().getResource("/Themes/Default/play_pressed.gif")));
        jButton2.setRolloverIcon(new ImageIcon(getClass().getResource("/Themes/Default/play_over.gif")));
        jButton2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });
        jButton2.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                jButton2KeyPressed(evt);
            }
        });

        jToolBar1.add(jButton2);
        jButton3.setIcon(new ImageIcon(getClass().getResource("/Themes/Default/pause.gif")));
        jButton3.setBorderPainted(false);
        jButton3.setContentAreaFilled(false);
        jButton3.setFocusPainted(false);
        jButton3.setPreferredSize(new Dimension(40, 40));
        jButton3.setPressedIcon(new ImageIcon(getClass().getResource("/Themes/Default/pause_pressed.gif")));
        jButton3.setRolloverIcon(new ImageIcon(getClass().getResource("/Themes/Default/pause_over.gif")));
        jButton3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });
        jButton3.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                jButton3KeyPressed(evt);
            }
        });

        jToolBar1.add(jButton3);
        jButton4.setIcon(new ImageIcon(getClass().getResource("/Themes/Default/stop.gif")));
        jButton4.setBorderPainted(false);
        jButton4.setContentAreaFilled(false);
        jButton4.setFocusPainted(false);
        jButton4.setPreferredSize(new Dimension(40, 40));
        jButton4.setPressedIcon(new ImageIcon(getClass().getResource("/Themes/Default/stop_pressed.gif")));
        jButton4.setRolloverIcon(new ImageIcon(getClass().getResource("/Themes/Default/stop_over.gif")));
        jButton4.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton4ActionPerformed(evt);
            }
        });
        jButton4.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                jButton4KeyPressed(evt);
            }
        });

        jToolBar1.add(jButton4);
        jButton5.setIcon(new ImageIcon(getClass().getResource("/Themes/Default/foward.gif")));
        jButton5.setBorderPainted(false);
        jButton5.setContentAreaFilled(false);
        jButton5.setFocusPainted(false);
        jButton5.setPreferredSize(new Dimension(40, 40));
        jButton5.setPressedIcon(new ImageIcon(getClass().getResource("/Themes/Default/foward_pressed.gif")));
        jButton5.setRolloverIcon(new ImageIcon(getClass().getResource("/Themes/Default/foward_over.gif")));
        jButton5.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton5ActionPerformed(evt);
            }
        });
        jButton5.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                jButton5KeyPressed(evt);
            }
        });

        jToolBar1.add(jButton5);
        jPanel1.add(jToolBar1);
        getContentPane().add(jPanel1, BorderLayout.SOUTH);
        jPanel3.setBackground(new Color(255, 204, 153));
        jToolBar2.setFloatable(false);
        jToolBar2.setOrientation(SwingConstants.VERTICAL);
        jToolBar2.setRollover(true);
        jToggleButton1.setIcon(new ImageIcon(getClass().getResource("/Themes/Default/best_fit.gif")));
        jToggleButton1.setBorderPainted(false);
        jToggleButton1.setContentAreaFilled(false);
        jToggleButton1.setMaximumSize(new Dimension(52, 51));
        jToggleButton1.setMinimumSize(new Dimension(52, 51));
        jToggleButton1.setPreferredSize(new Dimension(40, 40));
        jToggleButton1.setPressedIcon(new ImageIcon(getClass().getResource("/Themes/Default/best_fit_pressed.gif")));
        jToggleButton1.setRolloverIcon(new ImageIcon(getClass().getResource("/Themes/Default/best_fit_over.gif")));
        jToggleButton1.setSelectedIcon(new ImageIcon(getClass().getResource("/Themes/Default/best_fit_pressed.gif")));
        jToggleButton1.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jToggleButton1ItemStateChanged(evt);
            }
        });

        jToolBar2.add(jToggleButton1);
        // Only the two zoom toggles share buttonGroup1, so selecting one deselects the other;
        // jToggleButton1 switches on and off on its own.
        buttonGroup1.add(jToggleButton2);
        jToggleButton2.setIcon(new ImageIcon(getClass().getResource("/Themes/Default/zoom_more.gif")));
        jToggleButton2.setBorderPainted(false);
        jToggleButton2.setContentAreaFilled(false);
        jToggleButton2.setMaximumSize(new Dimension(52, 51));
        jToggleButton2.setMinimumSize(new Dimension(52, 51));
        jToggleButton2.setPreferredSize(new Dimension(40, 40));
        jToggleButton2.setPressedIcon(new ImageIcon(getClass().getResource("/Themes/Default/zoom_more_pressed.gif")));
        jToggleButton2.setRolloverIcon(new ImageIcon(getClass().getResource("/Themes/Default/zoom_more_over.gif")));
        jToggleButton2.setSelectedIcon(new ImageIcon(getClass().getResource("/Themes/Default/zoom_more_pressed.gif")));
        jToggleButton2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jToggleButton2ActionPerformed(evt);
            }
        });

        jToolBar2.add(jToggleButton2);
        buttonGroup1.add(jToggleButton3);
        jToggleButton3.setIcon(new ImageIcon(getClass().getResource("/Themes/Default/zoom_less.gif")));
        // Starts selected to match the display's default zoom of 1.0.
        jToggleButton3.setSelected(true);
        jToggleButton3.setBorderPainted(false);
        jToggleButton3.setContentAreaFilled(false);
        jToggleButton3.setMaximumSize(new Dimension(52, 51));
        jToggleButton3.setMinimumSize(new Dimension(52, 51));
        jToggleButton3.setPreferredSize(new Dimension(40, 40));
        jToggleButton3.setPressedIcon(new ImageIcon(getClass().getResource("/Themes/Default/zoom_less_pressed.gif")));
        jToggleButton3.setRolloverIcon(new ImageIcon(getClass().getResource("/Themes/Default/zoom_less_over.gif")));
        jToggleButton3.setSelectedIcon(new ImageIcon(getClass().getResource("/Themes/Default/zoom_less_pressed.gif")));
        jToggleButton3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jToggleButton3ActionPerformed(evt);
            }
        });

        jToolBar2.add(jToggleButton3);
        jPanel3.add(jToolBar2);
        getContentPane().add(jPanel3, BorderLayout.EAST);
        jPanel2.setBackground(Color.WHITE);
        jPanel2.setLayout(new BorderLayout());

        getContentPane().add(jPanel2, BorderLayout.CENTER);

    }

    private void jToggleButton1ItemStateChanged(ItemEvent evt) {
        // While shrink is on, both zoom toggles are disabled; the zoom value already set on the
        // display is kept and applies again once shrink is turned off.
        if(evt.getStateChange() == ItemEvent.SELECTED) {
            display.setShrink(true);
            jToggleButton2.setEnabled(false);
            jToggleButton3.setEnabled(false);
        } else {
            display.setShrink(false);
            jToggleButton2.setEnabled(true);
            jToggleButton3.setEnabled(true);
        }
    }

    private void jToggleButton3ActionPerformed(ActionEvent evt) {
        // Guard so no zoom change is applied while jToggleButton1 is selected.
        if(jToggleButton1.isSelected())
            return;
        display.setZoom(1.0);
    }

    private void jToggleButton2ActionPerformed(ActionEvent evt) {
        if(jToggleButton1.isSelected())
            return;
        display.setZoom(2.0);
    }

    private void jButton5KeyPressed(KeyEvent evt) {
        keyPressed(evt);
    }

    private void jButton4KeyPressed(KeyEvent evt) {
        keyPressed(evt);
    }

    private void jButton3KeyPressed(KeyEvent evt) {
        keyPressed(evt);
    }

    private void jButton2KeyPressed(KeyEvent evt) {
        keyPressed(evt);
    }

    private void jButton1KeyPressed(KeyEvent evt) {
         keyPressed(evt);
    }

    private void jButton5ActionPerformed(ActionEvent evt) {
        // Manual stepping ends the slideshow; the runner sees play is false after its current
        // sleep and exits.
        if(play)
            play = false;// stop animation
       nextImage();
    }

    private void jButton4ActionPerformed(ActionEvent evt) {
       istop();
    }

    private void jButton3ActionPerformed(ActionEvent evt) {
        pause();
    }

    private void jButton2ActionPerformed(ActionEvent evt) {
        play();
    }

    private void jButton1ActionPerformed(ActionEvent evt) {
        if(play)
            play = false;// stop animation
        previousImage();
    }

    private void loadImages() {
        try {
            images = WebFile.list(new URL(getCodeBase(), IMAGES_DIR));
        } catch (MalformedURLException e) {
            // The exception is only printed; images keeps its previous value, which is null on the
            // first call.
            e.printStackTrace();
        }
    }

    private void loadImages(String filesNames) {
        images = new Vector<String>();
        try {
            // With default delimiters, names are split on spaces, tabs, newlines, carriage returns
            // and form feeds, so a name cannot contain whitespace.
            StringTokenizer tokenizer = new StringTokenizer(filesNames);
            while (tokenizer.hasMoreTokens()) {
                images.add(tokenizer.nextToken());
            }
        }catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void loadInitialImage(int index) {
        this.index = index;
        // getImage returns at once without loading; prepareImage starts the load, with display as
        // observer so its imageUpdate hears when each image finishes.
        actual = getImage(getCodeBase(), IMAGES_DIR + "/" + images.elementAt(this.index));
        prepareImage(actual, display);
        if(this.index+1 < images.size()) {
            next = getImage(getCodeBase(), IMAGES_DIR + "/" + images.elementAt(this.index+1));
            prepareImage(next, display);
        } else {
            // The last image's next is the first, as in nextImage, for the slideshow to carry on.
            next = getImage(getCodeBase(), IMAGES_DIR + "/" + images.elementAt(0));
            prepareImage(next, display);
        }
        // A previous image is prepared only when index is 2 or more; starting from 0, as init
        // does, previous stays null until a forward step fills it.
        if(this.index-1 > 0) {
            previous = getImage(getCodeBase(), IMAGES_DIR + "/" + images.elementAt(this.index-1));
            prepareImage(previous, display);
        }
        // The shown image is set last, after its neighbours have started loading.
        display.setImage(actual);
    }


    public synchronized void nextImage() {
        // At the last index nothing happens; only run steps past the end, by setting index to -1
        // first.
        if (index == images.size()-1)
            return;
        // update previous, actual and next
        previous = actual;
        actual = next;
        index++;
        if(index+1 < images.size())
            next = getImage(getCodeBase(), IMAGES_DIR + "/" + images.elementAt(index+1));
        else
            next = getImage(getCodeBase(), IMAGES_DIR + "/" + images.elementAt(0));
        prepareImage(next, display);
        display.setImage(actual);
    }

    public synchronized void previousImage() {
        // At index 0 there is no earlier image to step to.
        if (index == 0)
            return;
        // Shifts the window back; next takes the image just left, so it is reused rather than
        // fetched again.
        next = actual;
        actual = previous;
        index--;
        // When index reaches 0 no new previous is fetched, and previous still refers to the image
        // now in actual; stepping back from 0 returns early, so it is not read there.
        if(index-1 > -1) {
            previous = getImage(getCodeBase(), IMAGES_DIR + "/" + images.elementAt(index-1));
            prepareImage(previous, display);
        }
        display.setImage(actual);
    }

    public void play() {
        // A second play while running does nothing; after a pause, a new runner starts even if the
        // old one is still asleep.
        if(!play){
            play = true;
            runner = new Thread(this);
            runner.start();
        }
    }

    public void pause() {
        // Like istop, this only clears play; the runner ends after its current sleep.
        play = false;
    }

    public void istop() {
        play = false;
    }

    private void keyPressed(KeyEvent evt) {
        // Unlike the previous and next buttons, these keys step without stopping the slideshow.
        switch(evt.getKeyCode()) {
            case KeyEvent.VK_PAGE_UP :
                previousImage();
                break;
            case KeyEvent.VK_PAGE_DOWN :
                nextImage();
        }
    }

    /**
     * Applet lifecycle stop; clearing runner as well ends the loop for the current thread at its
     * next check.
     */
    public void stop() {
        play = false;
        runner = null;
    }

    public void run() {
        try {
            // The first step waits a full interval, so the image shown when play is pressed stays
            // up for two seconds; interruption is ignored and only the loop condition decides when
            // to stop.
            Thread.sleep(2000);
        } catch (InterruptedException e) {

        }
        // A runner replaced by a later play, or dropped by stop, ends here too.
        while (play && runner == Thread.currentThread()) {
            // Setting index to -1 at the last image lets nextImage pass its end check and land on
            // 0. actual is then taken from next, which already holds the first image. The lock
            // keeps a key step on the event thread out of this step.
            synchronized (this) {
                if(index == images.size()-1)
                    index = -1;// next step shows the first image
                nextImage();
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {

            }
        }
    }

    private ImageDisplay display;

    /**
     * File names relative to IMAGES_DIR, in display order; index points into this list.
     */
    private Vector<String> images;

     /** Variable updated when user press next and previous.
      * index range is [0..images.size()-1]
    */
    private int index;

    /**
     * With actual and next, the three-image window around index that nextImage and previousImage
     * shift one step at a time.
     */
    private Image previous;
    
    private Image actual;
    
    private Image next;

    /**
     * volatile because the event thread writes it and the runner thread reads it in its loop.
     */
    private volatile boolean play = false;

    /** To run the animation*/
    private volatile Thread runner;

    private ButtonGroup buttonGroup1;
    private JButton jButton1;
    private JButton jButton2;
    private JButton jButton3;
    private JButton jButton4;
    private JButton jButton5;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JToggleButton jToggleButton1;
    private JToggleButton jToggleButton2;
    private JToggleButton jToggleButton3;
    private JToolBar jToolBar1;
    private JToolBar jToolBar2;

}
