/*
 * Program entry point that constructs one MutiledownloadJProgressBar and keeps no reference to it.
 */
package mac;

public class DownLoad {
    public static void main(String[] args) {
        new MutiledownloadJProgressBar();
    }
}
