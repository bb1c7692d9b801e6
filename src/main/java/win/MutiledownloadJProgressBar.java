/*
 * Shows an undecorated progress dialog and, once constructed, downloads the zip at the path
 * constant on a SwingWorker thread into the folder the caller passes, with bytes read against
 * Content-Length driving the bar and the label. The finished zip is unpacked into that same folder
 * by mac.ZipUtils.unZip and deleted, and then a modal message reports success. A non-200 status,
 * an I/O error or an unzip failure is thrown from doInBackground and turned into a failure message
 * by done().
 */
package win;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import mac.ZipUtils;

public class MutiledownloadJProgressBar extends JDialog {
    JFrame frame;
    private int width;
    private int height;
    private static final long serialVersionUID = 8219654032998431294L;
    public static final String path = "http://downloads.example/resource/win.zip";

    /**
     * filePath is used as the download and extraction folder and must already exist, since
     * RandomAccessFile does not create missing directories.
     */
    public MutiledownloadJProgressBar(String filePath) {
        initView(filePath);
    }

    private JProgressBar pb = null;
    private JTextArea area = null;
    private JLabel tv = null;
    boolean flag = true;
    boolean stopflag = false;
    private int currentProgress = 0;
    int total = 0;

    // 初始化控件
    @SuppressWarnings({"unused", "deprecation"})
    private void initView(final String filePath) {
        width = 250;
        height = 40;
        frame = new JFrame();
        this.setTitle("提示!");
        this.setUndecorated(true);
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension screenSize = tk.getScreenSize();
        this.frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        int screenHeight = screenSize.height;
        int screenWidth = screenSize.width;
        int x = (screenWidth - 200) / 2;
        int y = (screenHeight - 200) / 2;
        this.setBounds(x, y, 320, 140);

        tv = new JLabel("程序更新中...当前进度:", SwingConstants.CENTER);
        pb = new JProgressBar(0, 100);
        pb.setValue(0);
        pb.setStringPainted(true);
        pb.setPreferredSize(new Dimension(200, 20));
        pb.setBorderPainted(true);
        pb.setBackground(Color.gray);

        getContentPane().add(pb, BorderLayout.CENTER);
        getContentPane().add(tv, BorderLayout.NORTH);
        pack();
        this.setVisible(true);
        // start only schedules the worker, so setAlwaysOnTop below runs while the download may
        // already be under way.
        start(filePath);
        this.setAlwaysOnTop(true);
    }

    // 文件下载
    private void start(final String filePath) {
        try {
            new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    URL url = new URL(path);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(5 * 1000);
                    conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
                    int code = conn.getResponseCode();
                    // The status is checked before the file is opened, so a 404 leaves filePath
                    // untouched.
                    if (code == 200) {
                        int len = conn.getContentLength();
                        // Content-Length is used both to pre-size the file and as the bar maximum;
                        // len is then reused as the byte count of each read.
                        RandomAccessFile file = new RandomAccessFile(filePath + File.separator + getFileName(path), "rw");
                        file.setLength(len);
                        pb.setMaximum(len);

                        InputStream iStream = conn.getInputStream();
                        // 一次读取1024字节
                        byte buffer[] = new byte[1024];
                        // 写入到文件中
                        while ((len = iStream.read(buffer)) != -1) {
                            total += len;
                            // 累加当前进度值
                            synchronized (MutiledownloadJProgressBar.this) {
                                currentProgress += len;
                                // 调用进度条组件中的填充进度
                                pb.setValue(currentProgress);
                                // Long arithmetic avoids int overflow past about 21 MB, since
                                // 21,474,837 * 100 exceeds Integer.MAX_VALUE. Rounding down means
                                // 2047 of 2048 bytes shows 99, so "100" is reached only when every
                                // byte is counted.
                                final String percent = currentProgress * 100L / pb.getMaximum() + "";
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        tv.setText("模考软件更新中,已完成:" + percent + "%");
                                        // The dialog closes on the last chunk while the worker
                                        // continues to unzip and report.
                                        if ("100".equals(percent)) {
                                            MutiledownloadJProgressBar.this.dispose();
                                        }
                                    }
                                });
                            }
                            file.write(buffer, 0, len);

                        }
                        file.close();
                        iStream.close();
                        // The separator is appended because unZip joins entry names to the
                        // destination as text. Any exception here goes straight out of
                        // doInBackground and leaves the zip in place.
                        ZipUtils.unZip(filePath + File.separator + getFileName(path), filePath + File.separator);
                        File zipFile = new File(filePath + File.separator + getFileName(path));
                        zipFile.delete();
                        // The modal message blocks the worker, so done() and the log output below
                        // wait until it is dismissed.
                        JOptionPane.showMessageDialog(null, "软件更新完毕，请重启模考软件.", "提示!", JOptionPane.INFORMATION_MESSAGE);

                        System.out.println("线程下载完毕");
                    } else {
                        throw new IOException("服务器返回 " + code);
                    }
                    return null;
                }

                @Override
                protected void done() {
                    // get() rethrows the background exception wrapped in an ExecutionException, so
                    // a failed task ends here with the dialog closed.
                    try {
                        get();
                    } catch (Exception e) {
                        dispose();
                        JOptionPane.showMessageDialog(null, "下载失败");
                        e.printStackTrace();
                    }
                }

            }.execute();
        } catch (Exception e) {
            // Reached only if creating or starting the worker fails; errors in the task itself go
            // to done().
            JOptionPane.showMessageDialog(this, "下载失败");
            e.printStackTrace();
        }
    }

    // 获取文件名
    public String getFileName(String path) {
        // Returns the part after the last slash, which is "win.zip" for the path constant.
        int start = path.lastIndexOf("/") + 1;
        return path.substring(start, path.length());
    }

}
