// Reads window.timelineData, as TimelineListener.exportTimeline writes it.
class Database {
  constructor(data) {
    this.data = data;
    this.critical = new Set(data.criticalPath);
  }

  // The build's length in ms.
  duration() {
    return this.data.end - this.data.start;
  }

  // The tracks in order, each with its thread name and its events, timed from the build's start.
  tracks() {
    const start = this.data.start;
    return Object.keys(this.data.tracks).map(Number).sort((a, b) => a - b).map(num => ({
      name: this.data.tracks[num],
      events: this.data.events.filter(e => e.trackNum === num)
          .map(e => Object.assign({}, e, {start: e.start - start, end: e.end - start}))
    }));
  }

  isCritical(event) {
    return this.critical.has(event.groupId + ':' + event.artifactId);
  }
}
