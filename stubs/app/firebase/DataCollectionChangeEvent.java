// Stand-in for Firebase's data-collection-default change event (package name kept, as the code
// uses it; no registry serves Firebase).
package app.firebase;

public class DataCollectionChangeEvent {
}
