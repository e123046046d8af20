package me.dm7.barcodescanner.zbar;

/**
 * Stand-in for the barcodescanner library's zbar Result: the text of one scanned code.
 */
public class Result {

    private final String mContents;

    Result(String contents) {
        mContents = contents;
    }

    public String getContents() {
        return mContents;
    }
}
