// Stands in for AppSyncManager of a sync library (base.sync) that no registry serves. The app only
// declares a field of this type (ChargeApplication.appSyncManager) and never calls it.
package base.sync.client.manager;

public class AppSyncManager {
}
