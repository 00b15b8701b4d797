/*
 * Client for a game service: it builds API URLs that carry the game id, the version and handset
 * properties, sends them over HTTP to the origin the application was loaded from, and returns the
 * response body bytes or null. requestApi chooses GET or POST, sendHttpRequest does the transfer
 * with one retry, and getServerOrigin supplies the host prefix. It also draws a modal choice
 * dialog over the current canvas. captureBackground saves the screen, the dialog polls the keypad
 * until a choice is confirmed, and releaseBackground restores the screen. All state is static, so
 * setGameInfo must run before any request or launch, or the ids sent are 0.
 */
package game;

import com.nttdocomo.io.BufferedReader;
import com.nttdocomo.io.HttpConnection;
import com.nttdocomo.opt.ui.Graphics2;
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.IApplication;
import com.nttdocomo.ui.Image;
import com.nttdocomo.util.Phone;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.microedition.io.Connector;

public final class GameServiceClient {
    private static final int CHUNK_SIZE = 1024;
    private static final Font DIALOG_FONT = Font.getFont(1896875008);
    /**
     * Set by setGameInfo, sent as .gid in every API URL and as game_id by launchFromApp; 0 until
     * set.
     */
    private static int gameId = 0;
    /**
     * Sent as .ver in every API URL.
     */
    private static int versionNumber = 0;
    /**
     * Added to API URLs as .uid only when non-zero.
     */
    public static int serviceId = 0;
    /**
     * Base that launchFromApp appends its path to; while it is empty, the launched URL starts with
     * that path.
     */
    public static String launchUrl = "";
    public static String launchPending = null;
    // bit 0 is set while a dialog is shown
    private static int dialogActive = 0;
    public static boolean statusMessageActive = false;
    /**
     * Dialog colours: backgroundColor fills the box and draws the selected option's text,
     * defaultTextColor draws the title, message and unselected options, primaryHighlightColor
     * fills the title bar and unselected options, secondaryHighlightColor draws the border,
     * separatorColor fills the selected option.
     */
    private static int backgroundColor = Graphics.getColorOfRGB(0, 0, 0);
    private static int defaultTextColor = Graphics.getColorOfRGB(255, 255, 255);
    private static int primaryHighlightColor = Graphics.getColorOfRGB(128, 128, 128);
    private static int secondaryHighlightColor = Graphics.getColorOfRGB(176, 176, 176);
    private static int separatorColor = Graphics.getColorOfRGB(255, 255, 0);
    /**
     * Screen snapshot held between captureBackground and releaseBackground; null at other times.
     */
    private static Image backgroundImage = null;

    /**
     * Count of captureBackground calls not yet matched by releaseBackground; the snapshot is taken
     * only at the first call and restored only when the count drops back to zero.
     */
    private static int depth = 0;
    /**
     * Extra attempts after the first, so sendHttpRequest tries at most twice.
     */
    private static final int MAX_RETRIES = 1;

    static {
        Font.getFont(1896874240);
        Graphics.getColorOfRGB(96, 96, 96);
        Graphics.getColorOfRGB(48, 48, 48);
        Graphics.getColorOfRGB(255, 0, 0);
        String[] tabNames = {"今日のランキング", "月間ランキング", "通算ランキング"};
        String[] periodLabels = {"今日", "月間", "通算"};
        String[] categoryLabels = {"上位", "自分"};
    }

    public static void setGameInfo(int appId, int version) {
        gameId = appId;
        versionNumber = version;
    }

    /**
     * Both this and isDialogActive report whether showChoiceDialog is running, by testing the
     * whole flag word.
     */
    public static boolean isDialogOpen() {
        return dialogActive != 0;
    }

    public static boolean isDialogActive() {
        return dialogActive != 0;
    }

    public static int getStatusCode() {
        return 0;
    }

    /**
     * Builds launchUrl + "/_from_app?game_id=" + gameId, for example "/_from_app?game_id=42" for
     * game 42 with an empty launchUrl, and passes it as the only argument of launch type 1; any
     * failure is swallowed, so the caller gets no sign that it failed.
     */
    public static void launchFromApp() {
        StringBuffer url = new StringBuffer(launchUrl);
        url.append("/_from_app?game_id=" + gameId);
        String[] launchArgs = new String[] {
                url.toString()
        };
        try {
            IApplication.getCurrentApp().launch(1, launchArgs);
        } catch (Exception e) {
        }
    }

    /**
     * Shows a modal dialog and blocks the calling thread until a choice is confirmed, then returns
     * the chosen index; a null options array gives one default choice, so the result is 0. The
     * current Display must be a Canvas, or the cast throws.
     */
    private static int showChoiceDialog(String title, String message, String[] options) {
        dialogActive |= 1;
        String[] choices = options;
        if (choices == null) {
            choices = new String[] {"O  K"};
        }
        Canvas canvas = (Canvas) Display.getCurrent();
        Graphics graphics = canvas.getGraphics();
        // Saves the screen first, so that the dialog can later be erased by drawing the snapshot
        // back.
        captureBackground(graphics);
        graphics.setFont(DIALOG_FONT);
        graphics.lock();

        graphics.drawImage(backgroundImage, 0, 0);
        // Tries a translucent fill through Graphics2; if the copy is not a Graphics2 or the mode
        // call throws, an opaque fill of the same box is used instead.
        try {
            Graphics2 g = (Graphics2) graphics.copy();
            g.setRenderMode(1, 200, 55);
            g.setColor(backgroundColor);
            g.fillRect(20, 10, 200, 220);
        } catch (Exception e) {
            graphics.setColor(backgroundColor);
            graphics.fillRect(20, 10, 200, 220);
        }

        // Dialog border
        graphics.setColor(secondaryHighlightColor);
        graphics.drawRect(20, 10, 199, 219);
        // Title background
        graphics.setColor(primaryHighlightColor);
        graphics.fillRect(22, 12, 196, DIALOG_FONT.getHeight() + 2);
        // Title text
        graphics.setColor(defaultTextColor);
        // Centres the title on x = 120, the middle of the box that runs from 20 to 220.
        graphics.drawString(title, 120 - DIALOG_FONT.stringWidth(title) / 2,
                13 + DIALOG_FONT.getAscent());
        // The message wraps within 184 pixels, starting at (28, 38).
        drawWrappedText(graphics, DIALOG_FONT, message, 28, 38, 184, 240);

        graphics.unlock(false);

        // The options are redrawn on each pass, so the highlight follows the selection.
        int selection = 0;
        while (true) {
            graphics.lock();
            int optionSpacing = 5;
            int boxHeight = 220;
            int i = 0;
            while (i < choices.length) {
                // Stacks the options upward from the box bottom at y = 220: with a 12-pixel font
                // and two options, option 0 is at 220 - 2*17 = 186 and option 1 is at 203.
                int optionY = boxHeight + (i - choices.length) * (DIALOG_FONT.getHeight() + optionSpacing);
                int bgColor = i == selection ? separatorColor : primaryHighlightColor;
                graphics.setColor(bgColor);
                graphics.fillRect(60, optionY, 120, DIALOG_FONT.getHeight() + 4);
                bgColor = i == selection ? backgroundColor : defaultTextColor;
                graphics.setColor(bgColor);
                graphics.drawString(choices[i], 120 - DIALOG_FONT.stringWidth(choices[i]) / 2,
                        optionY + DIALOG_FONT.getAscent() + 1);
                ++i;
            }
            graphics.unlock(false);

            // Polls every 10 ms until some key is down.
            int keypad;
            do {
                keypad = canvas.getKeypadState();
                if (keypad == 0) {
                    sleepMillis(10);
                }
            } while (keypad == 0);
            // Bit 0x100000 confirms the selection, and the loop waits until all keys are released
            // before leaving.
            if ((keypad & 0x100000) != 0) {
                while (canvas.getKeypadState() != 0) {
                    sleepMillis(10);
                }
                break;
            }
            // Bit 0x20000 moves the selection back one and 0x80000 moves it forward one; 0x20000
            // wins when both are down. The result is clamped to 0..choices.length-1.
            selection = ((keypad & 0x20000) != 0) ? selection - 1 : (((keypad & 0x80000) != 0) ? selection + 1 : selection);
            if (selection < 0) {
                selection = 0;
            }
            if (selection >= choices.length) {
                selection = choices.length - 1;
            }
            // Waits for the key to be released, so each press moves the selection one step.
            while (canvas.getKeypadState() != 0) {
                sleepMillis(10);
            }
        }
        // Restores the saved screen before the flag is cleared.
        releaseBackground(graphics);
        int result = selection;
        dialogActive ^= 1;
        return result;
    }

    /**
     * Builds "-" + prefix + "/api/" + apiName with the query keys .raw, .gid and .ver, plus .ser
     * from terminal-id, .icc from user-id and .uid from serviceId when present. For example,
     * prefix "rk", API "get", game 5, version 2 and no extras give
     * "-rk/api/get?.raw=1&.gid=5&.ver=2". A null postData sends GET, anything else sends POST; the
     * result is the body or null.
     */
    private static byte[] requestApi(String prefix, String apiName, String postData) {
        StringBuffer url = new StringBuffer();
        url.append("-" + prefix + "/api/" + apiName + "?.raw=1" + "&.gid=" + gameId + "&.ver=" + versionNumber);
        String terminalId = Phone.getProperty("terminal-id");
        if (terminalId != null) {
            url.append("&.ser=" + terminalId);
        }
        String userId = Phone.getProperty("user-id");
        if (userId != null) {
            url.append("&.icc=" + userId);
        }
        if (serviceId != 0) {
            url.append("&.uid=" + serviceId);
        }
        return postData == null ? getRequest(url.toString()) : postRequest(url.toString(), postData);
    }

    private static byte[] getRequest(String url) {
        return sendHttpRequest(false, url, null);
    }

    private static byte[] postRequest(String url, String data) {
        return sendHttpRequest(true, url, data);
    }

    /**
     * Synchronized, so only one request runs at a time across threads. It makes up to MAX_RETRIES
     * + 1 attempts: a non-200 status, or any exception (including a negative or unparseable
     * Content-Length), closes the resources and moves on to the next attempt. Null is returned
     * when every attempt fails.
     */
    private static synchronized byte[] sendHttpRequest(boolean isPost, String url, String data) {
        for (int attempt = 0; attempt <= MAX_RETRIES; attempt++) {
            OutputStream outputStream = null;
            HttpConnection connection = null;
            InputStream inputStream = null;
            try {

                if (isPost) {
                    // The relative url is appended to the application's origin; mode 3 opens the
                    // connection for reading and writing, so the body can be sent.
                    connection = (HttpConnection) Connector.open(getServerOrigin() + url, 3,
                            true);
                    connection.setRequestMethod("POST");
                    outputStream = connection.openOutputStream();
                    // The body is encoded with the default encoding used by getBytes.
                    outputStream.write(data.getBytes());
                    // Nulled after closing, so the finally block does not close it a second time.
                    outputStream.close();
                    outputStream = null;
                } else {
                    connection = (HttpConnection) Connector.open(getServerOrigin() + url, 1,
                            true);
                    connection.setRequestMethod("GET");
                }
                connection.connect();

                if (connection.getResponseCode() == 200) {
                    inputStream = connection.openInputStream();
                    // Reads exactly Content-Length bytes in chunks of at most 1024, so 2500
                    // declared bytes are read as 1024, 1024 and 452; if the stream ends early, the
                    // bytes read so far are returned.
                    int remaining = Integer.parseInt(connection.getHeaderField("Content-Length"));
                    if (remaining < 0) {
                        throw new IOException("Content-Length: " + remaining);
                    }
                    ByteArrayOutputStream received = new ByteArrayOutputStream();
                    byte[] chunkBuffer = new byte[CHUNK_SIZE];

                    while (remaining > 0) {
                        int chunk = remaining < CHUNK_SIZE ? remaining : CHUNK_SIZE;
                        chunk = inputStream.read(chunkBuffer, 0, chunk);
                        if (chunk == -1) {
                            break;
                        } else {
                            received.write(chunkBuffer, 0, chunk);
                            remaining -= chunk;
                        }
                    }
                    byte[] buffer = received.toByteArray();

                    inputStream.close();
                    inputStream = null;
                    connection.close();
                    connection = null;
                    return buffer;
                }

                connection.close();
                connection = null;
            } catch (Exception e) {
                // Logged, after which the loop makes the next attempt.
                System.err.println("httpGetOrPost:" + e.toString());
            } finally {
                // Closes whatever the success path did not close and null, ignoring errors from
                // close.
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (Exception e) {
                }
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception e) {
                }
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /**
     * Draws the text line by line and lets the font choose each break within width; each line sits
     * at y + ascent, and the next starts font height + 2 pixels lower. clearClip afterwards
     * removes all clipping, not just this rectangle.
     */
    private static void drawWrappedText(Graphics graphics, Font font, String text, int x, int y, int width, int height) {
        graphics.clipRect(x, y, width, height);
        graphics.setFont(font);
        int index = 0;
        while (index < text.length()) {
            int lineBreak = font.getLineBreak(text, index, text.length() - index, width);
            graphics.drawString(text.substring(index, lineBreak), x, y + font.getAscent());
            y += font.getHeight() + 2;
            index = lineBreak;
        }
        graphics.clearClip();
    }

    private static String getServerOrigin() {
        String url = IApplication.getCurrentApp().getSourceURL();
        int i = url.indexOf("/", url.indexOf("://") + 3) + 1;
        return url.substring(0, i);
    }

    /**
     * Returns the pieces that end at each delimiter, one piece per delimiter; text after the last
     * delimiter is not included. So "a,b,c" with ',' gives {"a","b"}, and text with no delimiter
     * gives an empty array.
     */
    private static String[] splitString(String text, int delim) {
        int count = 0;
        int pos = -1;
        while ((pos = text.indexOf(delim, pos + 1)) != -1) {
            ++count;
        }
        String[] result = new String[count];
        int start = 0;
        int i = 0;
        while ((pos = text.indexOf(delim, start)) != -1) {
            result[i] = text.substring(start, pos);
            start = pos + 1;
            ++i;
        }
        return result;
    }

    private static void sleepMillis(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (Exception e) {
        }
    }

    /**
     * InputStreamReader decodes the bytes with its default charset.
     */
    private static BufferedReader createReader(byte[] buffer) {
        return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(buffer)));
    }

    /**
     * Only the outermost call copies the 240 by 240 pixels into a new image, with gc calls around
     * the 57,600-int buffer. On any failure a 1 by 1 image is created instead, so later drawImage
     * and dispose calls still have an image.
     */
    private static void captureBackground(Graphics g) {
        ++depth;
        if (GameServiceClient.backgroundImage == null) {
            try {
                System.gc();
                int[] pixels = new int[240 * 240];
                g.getPixels(0, 0, 240, 240, pixels, 0);
                GameServiceClient.backgroundImage = Image.createImage(240, 240);
                Graphics gra = GameServiceClient.backgroundImage.getGraphics();
                gra.lock();
                gra.setPixels(0, 0, 240, 240, pixels, 0);
                gra.unlock(false);
                System.gc();
            } catch (Exception e) {
                GameServiceClient.backgroundImage = Image.createImage(1, 1);
            }
        }
    }

    /**
     * Pairs with captureBackground: the snapshot is drawn back, disposed and cleared only when the
     * count returns to zero, and a count below zero is reset to 0.
     */
    private static void releaseBackground(Graphics g) {
        --depth;
        if (depth <= 0) {
            depth = 0;
            g.drawImage(GameServiceClient.backgroundImage, 0, 0);
            GameServiceClient.backgroundImage.dispose();
            GameServiceClient.backgroundImage = null;
            System.gc();
        }
    }
}
