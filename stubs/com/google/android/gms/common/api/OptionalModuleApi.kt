// Stand-in for Google Play services (host service): an API whose module is installed on demand.
package com.google.android.gms.common.api

interface OptionalModuleApi
