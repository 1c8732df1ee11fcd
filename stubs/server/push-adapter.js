// Stand-in for a push network: accepts every push for the targeted installations; parse-server
// keeps the record of each push in _PushStatus.
class AcceptingPushAdapter {
  getValidPushTypes() {
    return ['android', 'ios'];
  }

  send(body, installations) {
    return Promise.resolve(installations.map((installation) => ({
      transmitted: true,
      device: { deviceToken: installation.deviceToken, deviceType: installation.deviceType },
    })));
  }
}

module.exports = AcceptingPushAdapter;
