/*
 * Runs the update into the folder named by the first command-line argument.
 */
package win;

public class DownLoad {
    public static void main(String[] args) {
        new MutiledownloadJProgressBar(args[0]);
    }
}
