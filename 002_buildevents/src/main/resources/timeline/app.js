window.addEventListener('load', () => {
  const db = new Database(window.timelineData);
  const data = db.data;
  document.getElementById('title').textContent =
      `${data.groupId}:${data.artifactId} built in ${(db.duration() / 1000).toFixed(1)} s`;
  drawTimeline(document.getElementById('timeline'), db);
  const list = document.getElementById('critical');
  for (const project of data.criticalPath) {
    const item = document.createElement('li');
    item.textContent = project;
    list.appendChild(item);
  }
});
