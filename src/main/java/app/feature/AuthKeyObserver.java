package app.feature;

import java.util.Set;

public class AuthKeyObserver extends c.u.d_2.c_2 {

    public final c.o.b_2 owner;

    public AuthKeyObserver(
            final c.o.b_2 owner,
            String firstTable,
            String... rest) {
        super(firstTable, rest);
        this.owner = owner;
    }

    /**
     * The passed table set is ignored, and every call just forwards to owner.b().
     */
    @Override
    public void a(Set<String> tables) {
        owner.b();
    }
}// end of class
