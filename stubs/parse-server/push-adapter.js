// Stand-in for the hosted Parse app's push delivery (GCM/APNS): it reports every installation it is
// given as transmitted and does nothing else. No notification leaves this machine. What the `push`
// function sent is kept in memory (GET /push/recorded) so that a run can deliver it to a device.
const sent = [];

class StandInPushAdapter {
  static record(channels, data) {
    sent.push({ channels, data });
  }

  static recorded(channel) {
    return sent.filter(push => !channel || push.channels.includes(channel));
  }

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
