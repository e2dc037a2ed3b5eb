package ig;

import com.j256.ormlite.stmt.SelectArg;

/**
 * A value passed to the statement as an argument.
 */
public class l_2 extends SelectArg {

    public l_2(Object value) {
        super(value);
    }
}
