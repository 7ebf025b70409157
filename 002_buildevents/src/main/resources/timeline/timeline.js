// Resolver events carry the resolver's coordinates as their project and "resolve" as their goal.
function isResolution(e) {
  return e.artifactId === 'maven-resolver-api' && e.goal === 'resolve';
}

function label(e) {
  return isResolution(e) ? `${e.mojoGroupId}:${e.mojoArtifactId}:${e.id}`
      : `${e.artifactId} ${e.mojoArtifactId}:${e.goal} (${e.id})`;
}

// One row per track; each event is a bar placed and sized on the scale of the whole build.
function drawTimeline(container, db) {
  const scale = 100 / Math.max(db.duration(), 1);
  for (const track of db.tracks()) {
    const row = document.createElement('div');
    row.className = 'track';
    const name = document.createElement('div');
    name.className = 'name';
    name.textContent = track.name;
    const lane = document.createElement('div');
    lane.className = 'lane';
    for (const e of track.events) {
      const bar = document.createElement('div');
      bar.className = 'bar' + (isResolution(e) ? ' resolve' : '')
          + (db.isCritical(e) ? ' critical' : '') + (e.failed ? ' failed' : '');
      bar.style.left = e.start * scale + '%';
      bar.style.width = e.duration * scale + '%';
      const text = label(e);
      bar.textContent = text;
      bar.title = `${text}, ${e.duration} ms${e.failed ? ', failed' : ''}`;
      lane.appendChild(bar);
    }
    row.append(name, lane);
    container.appendChild(row);
  }
}
