package gov.nasa.giss.panoply.authentication;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The credentials provider of remote data access: when a server wants a name and password,
 * it asks the user for them in a dialog. Nothing is kept here; the netCDF library caches what
 * the server accepted and forgets what it refused, so a refused name and password brings the
 * dialog back on the next try.
 * <p>
 * An open wrapped in {@link #openWithLogin(Opener)} is tried again while the server refuses
 * the name and password the user gives, the dialog then showing the server's answer, and
 * stops when the user cancels the dialog.
 */
public class PanAuthenticationManager implements CredentialsProvider {

    private final static Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * An open that may meet a server asking for a login.
     */
    public interface Opener<T> {
        T open() throws IOException;
    }

    /**
     * What happened to the login of the open running on a thread.
     */
    private static class Login {
        boolean given_;
        boolean cancelled_;
        String refusal_;
        String user_ = "";
    }

    private static final ThreadLocal<Login> LOGIN = new ThreadLocal<>();

    /**
     * Runs the open, again as long as the server refuses the name and password the user gave.
     *
     * @return what the open returned, or null if the user cancelled the login dialog
     * @throws IOException the open's failure, other than a refused login
     */
    public static <T> T openWithLogin(Opener<T> opener) throws IOException
    {
        Login login = new Login();
        LOGIN.set(login);
        try
        {
            while (true)
            {
                login.given_ = false;
                login.cancelled_ = false;
                try
                {
                    return opener.open();
                }
                catch (IOException exc)
                {
                    if (login.cancelled_)
                    {
                        LOGGER.debug("Login cancelled: {}", exc.getMessage());
                        return null;
                    }
                    if (!login.given_ || !isUnauthorized(exc))
                    {
                        throw exc;
                    }
                    login.refusal_ = exc.getMessage();
                }
            }
        }
        finally
        {
            LOGIN.remove();
        }
    }

    /**
     * True for the netCDF library's failure on a server's 401 answer.
     */
    private static boolean isUnauthorized(IOException exc)
    {
        String msg = exc.getMessage();
        return (msg != null) && (msg.contains("Unauthorized") || msg.contains("401"));
    }

    /**
     * Asks the user for a name and password for the server and realm of the scope.
     *
     * @return the name and password, or null if the user cancelled
     */
    @Override
    public Credentials getCredentials(AuthScope scope)
    {
        Login login = LOGIN.get();
        if (login == null)
        {
            login = new Login();
        }

        String[] answer = ask(scope, login.refusal_, login.user_);
        login.refusal_ = null;

        if (answer == null)
        {
            login.cancelled_ = true;
            return null;
        }

        login.given_ = true;
        login.user_ = answer[0];
        return new UsernamePasswordCredentials(answer[0], answer[1]);
    }

    /**
     * Nothing is stored: the user is asked whenever the library has no accepted login.
     */
    @Override
    public void setCredentials(AuthScope scope, Credentials credentials)
    {
    }

    @Override
    public void clear()
    {
    }

    /**
     * Shows the login dialog on the event thread and waits for the user's answer.
     */
    private static String[] ask(AuthScope scope, String refusal, String user)
    {
        if (EventQueue.isDispatchThread())
        {
            return new LoginDialog(scope, refusal, user).ask();
        }

        String[][] answer = new String[1][];
        try
        {
            EventQueue.invokeAndWait(() -> answer[0] = new LoginDialog(scope, refusal, user).ask());
        }
        catch (InterruptedException | InvocationTargetException exc)
        {
            LOGGER.warn("Login dialog failed: {}", exc.toString());
            return null;
        }
        return answer[0];
    }

    /**
     * The modal dialog asking for a name and password.
     */
    private static class LoginDialog extends JDialog {

        private static final long serialVersionUID = 1L;

        private final JTextField userField_ = new JTextField(20);
        private final JPasswordField passwordField_ = new JPasswordField(20);
        private boolean ok_ = false;

        LoginDialog(AuthScope scope, String refusal, String user)
        {
            super(activeWindow(), "Login", ModalityType.APPLICATION_MODAL);
            setName("login-dialog");
            setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

            String realm = scope.getRealm();
            JLabel message = new JLabel("<html>The server " + scope.getHost() + ":" + scope.getPort()
                + " asks for a name and password"
                + ((realm == null || realm.isEmpty()) ? "" : "<br>for \u201C" + realm + "\u201D") + ".</html>");
            message.setName("login-message");

            JLabel note = new JLabel(refusal == null ? " "
                : "<html>The server refused the name and password:<br>" + refusal + "</html>");
            note.setName("login-note");
            note.setForeground(Color.RED.darker());

            userField_.setName("login-user");
            userField_.setText(user);
            passwordField_.setName("login-password");

            JPanel fields = new JPanel(new GridBagLayout());
            GridBagConstraints gc = new GridBagConstraints();
            gc.insets = new Insets(3, 3, 3, 3);
            gc.anchor = GridBagConstraints.WEST;
            gc.gridx = 0;
            gc.gridy = 0;
            gc.gridwidth = 2;
            fields.add(message, gc);
            gc.gridy = 1;
            fields.add(note, gc);
            gc.gridwidth = 1;
            gc.gridy = 2;
            fields.add(new JLabel("Name:"), gc);
            gc.gridx = 1;
            fields.add(userField_, gc);
            gc.gridx = 0;
            gc.gridy = 3;
            fields.add(new JLabel("Password:"), gc);
            gc.gridx = 1;
            fields.add(passwordField_, gc);

            JButton okButton = new JButton("OK");
            okButton.setName("login-ok");
            okButton.addActionListener(e -> {
                ok_ = true;
                dispose();
            });
            JButton cancelButton = new JButton("Cancel");
            cancelButton.setName("login-cancel");
            cancelButton.addActionListener(e -> dispose());

            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttons.add(cancelButton);
            buttons.add(okButton);

            JPanel content = new JPanel(new BorderLayout());
            content.setBorder(BorderFactory.createEmptyBorder(10, 10, 6, 10));
            content.add(fields, BorderLayout.CENTER);
            content.add(buttons, BorderLayout.SOUTH);
            setContentPane(content);
            getRootPane().setDefaultButton(okButton);

            pack();
            setLocationRelativeTo(getOwner());
        }

        private static Window activeWindow()
        {
            return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        }

        /**
         * Shows the dialog until the user closes it.
         *
         * @return the name and password, or null if the user cancelled
         */
        String[] ask()
        {
            if (!userField_.getText().isEmpty())
            {
                passwordField_.requestFocusInWindow();
            }
            setVisible(true);
            if (!ok_)
            {
                return null;
            }
            return new String[] { userField_.getText(), new String(passwordField_.getPassword()) };
        }
    }
}
