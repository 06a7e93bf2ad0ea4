// Stand-in for the interface the data-binding compiler generates into an app (that compiler is
// not run here); with no app binding adapters it has no members.
package androidx.databinding;

public interface DataBindingComponent {
}
