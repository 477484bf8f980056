/*
 * Res is the root for the generated accessors. readBytes and getUri add the shared resource root
 * to a relative path, and the empty nested objects act as namespaces for extension properties.
 */
package co.galnoren.terminal.gatewayapp.generated.resources

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
public object Res {
  public suspend fun readBytes(path: String): ByteArray = org.jetbrains.compose.resources.readResourceBytes("composeResources/co.galnoren.terminal.gatewayapp.generated.resources/" + path)

  public fun getUri(path: String): String = org.jetbrains.compose.resources.getResourceUri("composeResources/co.galnoren.terminal.gatewayapp.generated.resources/" + path)

  public object array

  public object drawable

  public object font

  public object plurals

  public object string
}
