/*
 * Shows a small undecorated progress dialog and, once constructed, downloads the zip at the path
 * constant on a SwingWorker thread into the working directory, with bytes read against
 * Content-Length driving the bar and the percentage label. The zip is then unpacked in place by
 * ZipUtils.unZip and deleted, and an Info.plist from the archive is copied two directory levels
 * up. A non-200 status or an unzip failure is thrown from doInBackground and reported by done().
 */
package mac;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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

public class MutiledownloadJProgressBar extends JDialog {
    JFrame frame;
    private int width;
    private int height;
	private static final long serialVersionUID = 8219654032998431294L;
	public static final String path = "http://updates.example/resource/mac.zip";

    /**
     * Building the object starts the update: initView shows the dialog and then calls start.
     */
    public MutiledownloadJProgressBar() {
    	initView();	
    }

    private JProgressBar pb = null;
    private JTextArea area = null;
    private JLabel tv = null;
    boolean flag = true;
    boolean stopflag = false;
    // 已下载的字节数
    private int currentProgress = 0;
    int total = 0;

    private void initView() {
    	width = 250;
    	height = 40;
    	
    	frame = new JFrame();
        this.setTitle("提示!");
        this.setUndecorated(true);
        Toolkit  tk=Toolkit.getDefaultToolkit();
        Dimension screenSize = tk.getScreenSize();
        frame.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        int screenHeight = screenSize.height;
        int screenWidth = screenSize.width;
        int x=(screenWidth - 200) / 2;
        int y =(screenHeight - 200) / 2;
        this.setBounds(x, y, 320, 140);
        tv = new JLabel("程序更新中...已完成:", SwingConstants.CENTER);
        pb = new JProgressBar(0, 100);
        pb.setValue(0);
        pb.setStringPainted(true);
        pb.setPreferredSize(new Dimension(200, 20));
        pb.setBorderPainted(true);
        pb.setBackground(Color.gray);
        getContentPane().add(pb, BorderLayout.CENTER);
        getContentPane().add(tv, BorderLayout.NORTH);
        this.pack();
        this.setVisible(true);
        this.setAlwaysOnTop(true);
        start();
    }

    private void start() {
    	 try {
 			new SwingWorker<Void, Void>() {

 				@Override
                 protected Void doInBackground() throws Exception {
			         URL url = new URL(path);
			         HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			         conn.setConnectTimeout(5000);
			         conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
			         // Only exactly 200 proceeds; any other code is thrown below before a file is
			         // created, so the working directory is left unchanged.
			         int code = conn.getResponseCode();
			         if (code == 200) {
			        	 File directory = new File("");
			        	 String currentDir = "";
			        	 try {
							currentDir=directory.getCanonicalPath();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
			        	 System.out.println(currentDir);
			        	 String plistDir = currentDir;
			             int len = conn.getContentLength();
			             // 指定创建一个和要下载文件同样大小的文件
			             RandomAccessFile file = new RandomAccessFile(currentDir + File.separator + getFileName(path), "rw");
			             file.setLength(len);
			             // 设置进度条最大值
			             pb.setMaximum(len);
			             InputStream iStream = conn.getInputStream();
			             byte[] bytes = new byte[1024];
			             while ((len = iStream.read(bytes)) != -1) {
			                total += len;
			                // The counter update and the percent computation happen under the
			                // dialog's lock, while the label text is handed to the event thread
			                // through invokeLater.
			                synchronized (MutiledownloadJProgressBar.this) {
								currentProgress += len;
								 pb.setValue(currentProgress);
								 // Multiplying by 100L keeps the product in long, because for a
								 // 30,000,000-byte file 30,000,000 * 100 would exceed the int
								 // range. Integer division rounds down, so 1023 of 1024 bytes
								 // gives 99, and "100" appears only once every byte is counted.
								 final String percent = String.valueOf(currentProgress * 100L / pb.getMaximum());
			                	 SwingUtilities.invokeLater(new Runnable(){
			                		 @Override
			                		 public void run(){
			                			 tv.setText("软件更新中,已完成:" + percent + "%");
			                			 // 下载完成后关闭进度窗口
			                			 if ("100".equals(percent)) {
			                				 dispose();
			                			 }
			                		 }
			                	 });
			                }
			                file.write(bytes, 0, len);
			             }
			             file.close();
			             iStream.close();
			             System.out.println("线程下载完毕");
			             System.out.println(currentDir + getFileName(path));
			             try {
							  // destDir must end with the separator because unZip appends entry
							  // names to it directly. A failure is printed and rethrown so that
							  // done() shows the failure message, and the zip stays on disk
							  // because the delete below is not reached.
							  ZipUtils.unZip(currentDir + File.separator + getFileName(path), currentDir + File.separator);
						  } catch (Exception e) {
							  System.out.println(e.getMessage());
							  e.printStackTrace();
							  throw e;
						  }
			             System.out.println("----------");
			               File zipFile = new File(currentDir + File.separator + getFileName(path));
			             System.out.println(currentDir + getFileName(path));
			             
			            zipFile.delete();
			            // 向上退两级目录
			            for(int i = 0 ; i < 2 ; i++) {
			            	// Each pass cuts at the last separator, so /x/Exam.app/Contents/Java
			            	// becomes /x/Exam.app/Contents and then /x/Exam.app. With fewer than
			            	// two separators, lastIndexOf returns -1 and substring throws.
			            	plistDir = plistDir.substring(0, plistDir.lastIndexOf(File.separator));
			            }
			             System.out.println(plistDir+ File.separator + "Info.plist");
			             System.out.println("zip压缩包删除完毕");
								// Errors while moving Info.plist are only printed, so they do not
								// stop the success message below.
								try {
							       int bytesum = 0;
							       int byteread = 0;
							       
							       File oldfile = new File(currentDir + File.separator + "Info.plist");
							       if (oldfile.exists()) { 
							           InputStream inStream = new FileInputStream(currentDir + File.separator + "Info.plist"); 
							           FileOutputStream fs = new FileOutputStream( plistDir+ File.separator + "Info.plist");
							           byte[] buffer = new byte[1024];
							           while ( (byteread = inStream.read(buffer)) != -1) {
							              bytesum += byteread; 
							              System.out.println(bytesum);
							              fs.write(buffer, 0, byteread);
							           }
							           inStream.close();
							           fs.close();
							       }
						           oldfile.delete();
							       System.out.println(currentDir + getFileName(path));
							       }
							   catch (Exception e) {
							         System.out.println("复制单个文件操作出错"); 
							         e.printStackTrace(); 
							    }
 			    		 		// The message dialog is modal, so doInBackground does not return,
 			    		 		// and done() does not run, until the user dismisses it.
 			    		 		JOptionPane.showMessageDialog(null, "软件更新完毕，请重启模考软件."
 			    		 				,"提示!", JOptionPane.INFORMATION_MESSAGE);  
			         } else {
			        	 throw new IOException("服务器返回 " + code);
			         }
 				return null;
 				}

 				@Override
                 protected void done() {
                	 // get() rethrows any exception from doInBackground wrapped in an
                	 // ExecutionException, which is how a bad status or a broken zip reaches the
                	 // failure message.
                	 try {
                		 get();
                	 } catch (Exception e) {
                		 dispose();
                		 JOptionPane.showMessageDialog(null, "下载失败");
                		 e.printStackTrace();
                	 }
                 }

 			}.execute();
 		} catch (Exception e2) {
 			JOptionPane.showMessageDialog(this, "下载失败");
 			e2.printStackTrace();
 		}
	}

    // 取URL最后一个"/"之后的部分作为文件名
    public String getFileName(String path) {
    	// Keeps what follows the last slash, so the path constant gives "mac.zip". With no slash,
    	// lastIndexOf is -1, start is 0 and the whole string is returned.
    	int start = path.lastIndexOf("/") + 1;
    	return path.substring(start, path.length()); 
	}
}
