package app.login;

import java.util.Objects;

/**
 * Defines the interface for Item container id
 */

public interface ItemKeys {

    /**
     * Composite key made of two strings
     */
    class ItemKey {
        public String first;
        public String second;
        public int count;

        public ItemKey( String first, String second, int count ) {

            this.first  = first;
            this.second = second;

            this.count  = count;
        }

        public String getFirst() {
            return first;
        }

        @Override
        public boolean equals( Object object ) {

            if (object instanceof ItemKey ) {
                ItemKey key = (ItemKey) object;

                if ( key.second.equals(this.second) &&
                        key.first.equals(this.first) )
                    return true;
            }
            return super.equals( object );
        }

        @Override
        public int hashCode() {

            return Objects.hash( first, second );
        }
    }
}
