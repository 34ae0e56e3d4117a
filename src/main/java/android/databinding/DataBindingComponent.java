package android.databinding;

/**
 * The app's binding component: its layouts use no binding adapters that need an instance.
 */
public interface DataBindingComponent {
}
