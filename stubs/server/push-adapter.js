// Stand-in for a push network: accepts every push for the targeted installations and keeps a
// record of it in memory; parse-server writes each push to _PushStatus as well.
class RecordingPushAdapter {
  constructor() {
    this.sent = [];
  }

  getValidPushTypes() {
    return ['android', 'ios'];
  }

  send(body, installations) {
    this.sent.push({ data: body.data, installations: installations.map((i) => i.installationId) });
    return Promise.resolve(installations.map((installation) => ({
      transmitted: true,
      device: { deviceToken: installation.deviceToken, deviceType: installation.deviceType },
    })));
  }
}

module.exports = RecordingPushAdapter;
