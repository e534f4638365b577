// Stand-in for the clinic's FTP host, written for tests on this machine.
// An embedded Apache FtpServer on 127.0.0.1:21 with one user whose home holds clinic.example/clinic.example/wwwroot/Files.
package clinicserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Iterator;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.json.JSONObject;

public class ClinicFtpServer {
    public static final String USER = "clinic.example";
    public static final String PASSWORD = "FTP_PASSWORD_PLACEHOLDER";
    // Shared by every class loader in the JVM (Robolectric may load this class more than once).
    private static final String FOLDER_PROPERTY = "clinicserver.ftp.files";
    private static File files;

    /** Starts the FTP host once per JVM, then (each call) makes the Files folder anew with the data file's ftpFiles. */
    public static synchronized void ensureStarted() {
        try {
            if (files == null && System.getProperty(FOLDER_PROPERTY) != null) {
                files = new File(System.getProperty(FOLDER_PROPERTY));
            }
            if (files == null) {
                File home = Files.createTempDirectory("clinic-ftp").toFile();
                File folder = new File(home, "clinic.example/clinic.example/wwwroot/Files");

                FtpServerFactory server = new FtpServerFactory();
                ListenerFactory listener = new ListenerFactory();
                listener.setServerAddress("127.0.0.1");
                listener.setPort(21);
                DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
                data.setPassiveAddress("127.0.0.1");
                data.setPassiveExternalAddress("127.0.0.1");
                listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
                server.addListener("default", listener.createListener());

                PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
                users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
                BaseUser user = new BaseUser();
                user.setName(USER);
                user.setPassword(PASSWORD);
                user.setHomeDirectory(home.getAbsolutePath());
                user.setAuthorities(Collections.singletonList(new WritePermission()));
                server.setUserManager(users.createUserManager());
                server.getUserManager().save(user);

                NativeFileSystemFactory fs = new NativeFileSystemFactory();
                fs.setCaseInsensitive(true);
                server.setFileSystem(fs);

                FtpServer ftp = server.createServer();
                ftp.start();
                Runtime.getRuntime().addShutdownHook(new Thread(ftp::stop));
                files = folder;
                System.setProperty(FOLDER_PROPERTY, folder.getAbsolutePath());
            }
            files.mkdirs();
            File[] old = files.listFiles();
            if (old != null) for (File f : old) f.delete();
            JSONObject seed = ClinicServer.loadData().getJSONObject("ftpFiles");
            for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
                String name = it.next();
                Files.write(new File(files, name).toPath(), seed.getString(name).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The folder the app uploads to (/clinic.example/clinic.example/wwwroot/Files) and downloads from (.../files). */
    public static File filesFolder() {
        return files;
    }
}
