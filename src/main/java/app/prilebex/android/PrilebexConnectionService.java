/*
 * Passes Telecom connection requests to TelecomCalls. Incoming and outgoing creations both go to
 * TelecomCalls.create with true or false for direction, and both failure callbacks pass the
 * request to TelecomCalls.failed.
 */
package app.prilebex.android;

import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;

public final class PrilebexConnectionService extends ConnectionService {
  @Override
  public Connection onCreateIncomingConnection(PhoneAccountHandle account, ConnectionRequest request) {
    return TelecomCalls.create(this, request, true);
  }
  @Override
  public Connection onCreateOutgoingConnection(PhoneAccountHandle account, ConnectionRequest request) {
    return TelecomCalls.create(this, request, false);
  }
  @Override
  public void onCreateIncomingConnectionFailed(PhoneAccountHandle account, ConnectionRequest request) {
    TelecomCalls.failed(request);
  }
  @Override
  public void onCreateOutgoingConnectionFailed(PhoneAccountHandle account, ConnectionRequest request) {
    TelecomCalls.failed(request);
  }
}
