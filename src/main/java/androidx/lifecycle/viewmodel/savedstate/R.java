package androidx.lifecycle.viewmodel.savedstate;

public final class R {

    private R() {
    }

    /**
     * Resource id's holder.
     */
    public static final class id {

        private id() {
        }

        public static int view_tree_saved_state_registry_owner = 0x7f090258;

        public static int view_tree_view_model_store_owner = 0x7f090259;
    }
}
