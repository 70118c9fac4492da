// Stand-in for the hosted Parse app's push delivery (GCM/APNS): it reports every installation it is
// given as transmitted and does nothing else. No notification leaves this machine.
class StandInPushAdapter {
  getValidPushTypes() {
    return ['android', 'ios', 'osx', 'tvos', 'web', 'win', 'other'];
  }

  send(body, installations) {
    return Promise.resolve(installations.map(installation => ({
      transmitted: true,
      device: { deviceToken: installation.deviceToken, deviceType: installation.deviceType },
      installation,
    })));
  }
}

module.exports = StandInPushAdapter;
