// Stand-in for the Drive client's JSON factory.
package com.google.api.client.json.gson;

public class GsonFactory {
}
